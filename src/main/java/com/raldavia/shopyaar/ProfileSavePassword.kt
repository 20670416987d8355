/*
 * Posts a change_password action with the current and new passwords read from Compose state.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun profileSavePassword(
    shopId: String,
    token: String,
    curPass: MutableState<String>, newPass: MutableState<String>
): JSONObject =
    Api.post(
        "/$shopId/profile", token,
        JSONObject().put("action", "change_password")
            .put("current_password", curPass.value)
            .put("new_password", newPass.value)
    )
