/*
 * Builds a settings JSON from Compose state holders, posts it on the IO dispatcher and reports the
 * result in note. Products and stock are carried over from raw when present, and saving is cleared
 * in every case.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

suspend fun saveSettings(
    discounts: MutableState<String>,
    botOn: MutableState<Boolean>,
    greeting: MutableState<String>,
    instructions: MutableState<String>,
    hoursEnabled: MutableState<Boolean>,
    hourStart: MutableState<String>,
    hourEnd: MutableState<String>,
    raw: MutableState<JSONObject?>,
    shopId: String,
    token: String,
    note: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    try {
        // Any run of non-digit characters separates values, so "10, 25% and 150" yields 10 and 25,
        // while 150 is dropped.
        val arr = JSONArray()
        // Keep only whole percentages between 0 and 100
        latinDigits(discounts.value).split(Regex("[^0-9]+"))
            .mapNotNull { it.toIntOrNull() }
            .filter { it in 0..100 }
            .forEach { arr.put(it) }
        val payload = JSONObject()
            .put("bot_on", botOn.value)
            .put("greeting", greeting.value)
            .put("instructions", instructions.value)
            .put("discount_percents", arr)
            .put(
                "active_hours",
                JSONObject()
                    .put("enabled", hoursEnabled.value)
                    .put("start", latinDigits(hourStart.value.trim()))
                    .put("end", latinDigits(hourEnd.value.trim())),
            )
        // opt returns null for an absent key, so products and stock are only copied when raw holds
        // them.
        raw.value?.opt("products")?.let { payload.put("products", it) }
        raw.value?.opt("stock")?.let { payload.put("stock", it) }
        withContext(Dispatchers.IO) { postSettings(shopId, token, payload) }
        note.value = "ذخیره شد ✓"
    } catch (e: Api.ApiError) {
        // A server error shows its own message when it has one.
        note.value = e.message ?: "خطا شد، دوباره کوشش کن"
    } catch (e: Exception) {
        note.value = "اینترنت نیست"
    }
    // This runs after success and after either catch, so saving is cleared whichever way the post
    // ends.
    saving.value = false
}

/** saveSettings with these twelve inputs, as a block for scope.launch. */
fun SettingsSaveBlock(
    discounts: MutableState<String>,
    botOn: MutableState<Boolean>,
    greeting: MutableState<String>,
    instructions: MutableState<String>,
    hoursEnabled: MutableState<Boolean>,
    hourStart: MutableState<String>,
    hourEnd: MutableState<String>,
    raw: MutableState<JSONObject?>,
    shopId: String,
    token: String,
    note: MutableState<String>,
    saving: MutableState<Boolean>,
): suspend CoroutineScope.() -> Unit = {
    saveSettings(discounts, botOn, greeting, instructions, hoursEnabled, hourStart, hourEnd, raw, shopId, token, note, saving)
}
