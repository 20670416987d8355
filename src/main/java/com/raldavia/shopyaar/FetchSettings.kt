/*
 * Wraps a GET of one shop's settings path, sent with its token, as a suspend function returning
 * JSON.
 */
package com.raldavia.shopyaar

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class FetchSettings(
    private val shopId: String,
    private val token: String,
) : suspend (CoroutineScope) -> JSONObject {
    override suspend fun invoke(scope: CoroutineScope) : JSONObject = Api.get("/$shopId/settings", token)
}

/*
 * Suspends while fetching the given shop's settings path from Api with the caller's token.
 */

suspend fun fetchSettings(shopId: String, token: String) = Api.get("/$shopId/settings", token)
