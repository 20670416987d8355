/*
 * Posts a confirm_code action for the given kind to the shop's profile endpoint, trimming the code
 * and converting its digits with latinDigits.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

internal suspend fun confirmCodeRequest(shopId: String, token: String, kind: String, code: String): JSONObject =
    Api.post(
        "/$shopId/profile",
        token,
        JSONObject()
            .put("action", "confirm_code")
            .put("kind", kind)
            .put("code", latinDigits(code.trim()))
    )
