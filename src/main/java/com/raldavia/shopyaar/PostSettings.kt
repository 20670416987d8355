/*
 * Sends a shop's settings JSON to its settings path through Api.post.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

suspend fun postSettings(shopId: String, token: String, payload: JSONObject): JSONObject =
    Api.post("/$shopId/settings", token, payload)
