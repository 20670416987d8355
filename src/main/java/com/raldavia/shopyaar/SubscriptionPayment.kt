/*
 * Posts a payment payload to the shop's payment endpoint through Api.post.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

private suspend fun subscriptionPayment(shopId: String, token: String, payload: JSONObject) =
    Api.post("/$shopId/payment", token, payload)
