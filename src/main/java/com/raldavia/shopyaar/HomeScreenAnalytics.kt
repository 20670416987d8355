/*
 * Fetches a shop's analytics as JSON through Api.get with the given token.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

fun fetchHomeAnalytics(shopId: String, token: String): JSONObject = Api.get("/$shopId/analytics", token)
