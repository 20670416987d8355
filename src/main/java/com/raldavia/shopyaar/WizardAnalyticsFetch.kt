/*
 * Binds a shop id to a callable that fetches that shop's analytics.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

@JvmInline
private value class WizardAnalyticsFetch(val shopId: String) {
    suspend operator fun invoke(token: String): JSONObject = Api.get("/$shopId/analytics", token)
}

suspend fun loadAnalytics(shopId: String, token: String): JSONObject = WizardAnalyticsFetch(shopId)(token)
