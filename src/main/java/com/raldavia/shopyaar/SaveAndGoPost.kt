/*
 * Posts a settings payload for the shop and returns whatever Api.post returns.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

private suspend fun saveAndGoPost(shopId: String, token: String, payload: JSONObject) = Api.post("/$shopId/settings", token, payload)
