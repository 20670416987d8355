/*
 * Requests the shop-scoped settings path through Api.get, passing the token.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

suspend fun fetchInventory(shopId: String, token: String): JSONObject =
    Api.get("/$shopId/settings", token)
