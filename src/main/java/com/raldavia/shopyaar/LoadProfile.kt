/*
 * Fetches the shop's profile JSON with a GET to /{shopId}/profile using the token.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

internal suspend fun loadProfile(shopId: String, token: String): JSONObject =
    Api.get("/$shopId/profile", token)
