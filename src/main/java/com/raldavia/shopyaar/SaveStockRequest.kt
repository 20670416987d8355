/*
 * Posts a stock object to the shop's settings endpoint under a stock key.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

suspend fun saveInventory(shopId: String, token: String, stockJson: JSONObject) =
    Api.post("/$shopId/settings", token, JSONObject().put("stock", stockJson))
