/*
 * Holds the bot and personalization settings with their defaults and turns them into a JSONObject
 * whose keys are snake_case names chosen per field.
 */
package com.raldavia.shopyaar

import org.json.JSONArray
import org.json.JSONObject

/** Bot and personalization settings, serialized for the backend by [toSettingsJson]. */
data class PersonalizePrefs(
    val botName: String = "",
    val botTone: String = "friendly",
    val replyLanguage: String = "dari",
    val voiceEnabled: Boolean = true,
    val replyMode: String = "text",
    val followupStyle: String = "polite",
    val analyzerEnabled: Boolean = true,
    val analyzerScores: Set<String> = setOf("orders", "customers", "unanswered"),
    val summaryEnabled: Boolean = true,
    val summaryTime: String = "21:30",
    val disabledProductIds: Set<Int> = emptySet(),
) {
    /**
     * Builds a new JSONObject on every call, so changes made to the returned object never reach
     * these prefs.
     */
    fun toSettingsJson(): JSONObject {
        // Each set becomes a JSONArray in its iteration order, and an empty set still gives an
        // empty array rather than a missing key.
        val scores = JSONArray().apply { analyzerScores.forEach { put(it) } }
        val disabled = JSONArray().apply { disabledProductIds.forEach { put(it) } }
        // Each put returns the same object, which lets the calls chain; the summary fields go out
        // under daily_summary_ keys.
        return JSONObject()
            .put("bot_name", botName)
            .put("bot_tone", botTone)
            .put("reply_language", replyLanguage)
            .put("voice_enabled", voiceEnabled)
            .put("reply_mode", replyMode)
            .put("followup_style", followupStyle)
            .put("analyzer_enabled", analyzerEnabled)
            .put("analyzer_scores", scores)
            .put("daily_summary_enabled", summaryEnabled)
            .put("daily_summary_time", summaryTime)
            .put("disabled_product_ids", disabled)
    }
}
