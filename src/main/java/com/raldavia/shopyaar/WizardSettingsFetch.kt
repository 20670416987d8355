/*
 * Binds a shop id to a callable that fetches that shop's settings.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

@JvmInline
private value class WizardSettingsFetch(val shopId: String) {
    suspend operator fun invoke(token: String): JSONObject = Api.get("/$shopId/settings", token)
}

suspend fun loadShop(shopId: String, token: String): JSONObject = WizardSettingsFetch(shopId)(token)
