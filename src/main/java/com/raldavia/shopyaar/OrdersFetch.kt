/*
 * Suspends while handing the path "/{shopId}/orders" and the token to Api.get, returning its
 * JSONObject.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

suspend fun fetchOrders(shopId: String, token: String): JSONObject =
    Api.get("/$shopId/orders", token)
