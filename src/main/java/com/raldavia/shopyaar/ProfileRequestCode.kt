/*
 * Posts a request_code action carrying kind and value, both untrimmed, to the shop's profile
 * endpoint.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

internal suspend fun profileRequestCode(shopId: String, token: String, kind: String,
                                        value: String): JSONObject =
    Api.post("/$shopId/profile", token,
        JSONObject().put("action", "request_code").put("kind", kind).put("value", value))
