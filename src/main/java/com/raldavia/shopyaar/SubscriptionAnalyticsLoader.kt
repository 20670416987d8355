/*
 * A suspend function object that fetches one shop's analytics JSON through Api.get on its
 * shop-scoped path, sending the token.
 */
package com.raldavia.shopyaar

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class SubscriptionAnalyticsLoader(
    private val shopId: String,
    private val token: String,
) : suspend (CoroutineScope) -> JSONObject? {
    override suspend fun invoke(scope: CoroutineScope): JSONObject? = Api.get("/$shopId/analytics", token)
}
