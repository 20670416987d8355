/*
 * Posts the given payload to the shop's payment path and returns Api.post's result.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

suspend fun requestPaymentRequest(shopId: String, token: String, payload: JSONObject) = Api.post("/$shopId/payment", token, payload)
