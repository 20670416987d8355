/*
 * Posts a product array to the shop's settings endpoint under a products key.
 */
package com.raldavia.shopyaar

import org.json.JSONArray
import org.json.JSONObject

suspend fun saveProducts(shopId: String, token: String, prods: JSONArray) =
    Api.post("/$shopId/settings", token, JSONObject().put("products", prods))
