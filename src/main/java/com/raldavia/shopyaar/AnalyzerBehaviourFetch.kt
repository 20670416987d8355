/*
 * Fetches one shop's behaviour JSONObject by calling Api.get with the token.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

class AnalyzerBehaviourFetch(private val shopId: String, private val token: String) {
    suspend fun fetch(): JSONObject = Api.get("/$shopId/behaviour", token)
}
