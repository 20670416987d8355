/*
 * Posts a settings payload for the shop and returns whatever Api.post returns.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

suspend fun sendSetup(shopId: String, token: String, payload: JSONObject) = Api.post("/$shopId/settings", token, payload)
