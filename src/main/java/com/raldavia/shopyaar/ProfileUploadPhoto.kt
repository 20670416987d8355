/*
 * Posts the photo string as an upload_photo action to the shop's profile endpoint.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

internal suspend fun profileUploadPhoto(shopId: String, token: String, url: String): JSONObject =
    Api.post("/$shopId/profile", token,
        JSONObject().put("action", "upload_photo").put("photo", url))
