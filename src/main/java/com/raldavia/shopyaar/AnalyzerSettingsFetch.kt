/*
 * Fetches one shop's settings as a JSONObject by calling Api.get with the token.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

class AnalyzerSettingsFetch(private val shopId: String, private val token: String) {
     suspend fun fetch(): JSONObject = Api.get("/$shopId/settings", token)
}
