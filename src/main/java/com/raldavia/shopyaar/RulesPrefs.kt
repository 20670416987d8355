/*
 * Holds the bot's settings as plain values and, through toSettingsJson, builds the JSON object
 * sent as the server's settings, trimming and capping text on the way.
 */
package com.raldavia.shopyaar

import org.json.JSONArray
import org.json.JSONObject

// Bot settings, mapped onto the server's settings fields by toSettingsJson.
data class RulesPrefs(
    val tone: String = "friendly",
    val greeting: String = "",
    val hoursEnabled: Boolean = true,
    val hourStart: String = "08:00",
    val hourEnd: String = "22:00",
    val rules: List<String> = emptyList()
) {
    /**
     * Builds a new object on every call and leaves this data class unchanged; a greeting of 250
     * characters after trimming is sent as its first 200.
     */
    fun toSettingsJson(): JSONObject {
        // Computed once, so rules_list and the joined rules_never_say string come from the same
        // entries.
        val cleanRules = cleanRules(rules)
        return JSONObject()
            .put("bot_tone", tone)
            .put("greeting", greeting.trim().take(200))
            .put("active_hours", JSONObject()
                .put("enabled", hoursEnabled)
                .put("start", hourStart.trim().latinDigits())
                .put("end", hourEnd.trim().latinDigits()))
            .put("rules_list", JSONArray(cleanRules))
            // The cleaned rules joined one per line, capped at 500 chars.
            .put("rules_never_say",
                cleanRules.joinToString("\n").take(500))
    }
}
