/*
 * Fetches the shop's profile photo JSON from /{shopId}/profile/photo using the token.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

internal suspend fun loadProfilePhoto(shopId: String, token: String): JSONObject =
    Api.get("/$shopId/profile/photo", token)
