/*
 * Posts an update_name action with both names read from Compose state when called.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState

import org.json.JSONObject

internal suspend fun profileSaveName(
    shopId: String,
    token: String,
    editName: MutableState<String>,
    editOwner: MutableState<String>
): JSONObject =
    Api.post(
        "/$shopId/profile", token,
        JSONObject().put("action", "update_name")
            .put("shop_name", editName.value.trim())
            .put("owner_name", editOwner.value.trim())
    )
