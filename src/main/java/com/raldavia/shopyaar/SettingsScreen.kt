/*
 * The settings screen opened from More. A reload counter keys a LaunchedEffect that fetches the
 * shop's settings on the IO dispatcher and writes them into the states SettingsScreenItemContent
 * edits and saves; raw keeps the settings object, so products and stock ride along on a save. A
 * failed load shows SettingsErrorItem, whose retry bumps the counter.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

@Composable
fun SettingsScreen(shopId: String, token: String, onRestart: () -> Unit, onGuidebook: () -> Unit, onLogout: () -> Unit) {
    val botOn = remember { mutableStateOf(false) }
    val greeting = remember { mutableStateOf("") }
    val instructions = remember { mutableStateOf("") }
    val discounts = remember { mutableStateOf("") }
    val hoursEnabled = remember { mutableStateOf(true) }
    val hourStart = remember { mutableStateOf("08:00") }
    val hourEnd = remember { mutableStateOf("22:00") }
    val note = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    // Null until the first load succeeds; the form is shown only then, so a save never sends the
    // defaults above over settings that were not read.
    val raw = remember { mutableStateOf<JSONObject?>(null) }
    val error = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(reload.value) {
        error.value = ""
        try {
            val s = settingsObj(withContext(Dispatchers.IO) { fetchSettings(shopId, token) })
            botOn.value = s.optBoolean("bot_on")
            greeting.value = s.optString("greeting")
            instructions.value = s.optString("instructions")
            // Shown as editable text, e.g. [10, 25] gives "10، 25"; saveSettings parses it back.
            discounts.value = s.optJSONArray("discount_percents")?.let { arr ->
                (0 until arr.length()).map { arr.optInt(it, -1) }.filter { it >= 0 }.joinToString("، ")
            } ?: ""
            s.optJSONObject("active_hours")?.let { h ->
                hoursEnabled.value = h.optBoolean("enabled", true)
                h.optString("start").takeIf { it.isNotBlank() }?.let { hourStart.value = it }
                h.optString("end").takeIf { it.isNotBlank() }?.let { hourEnd.value = it }
            }
            raw.value = s
        } catch (e: Api.ApiError) {
            error.value = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            error.value = "انترنت نیست"
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item { ScreenTitle("تنظیمات", "ربات، پیام‌ها و ساعت کاری") }
        if (error.value.isNotBlank()) item { SettingsErrorItem(error, reload) }
        else if (raw.value == null) item { Loading() }
        // Called directly: the compiled class has no generic invoke bridge, so it cannot be passed
        // as the item's content lambda.
        else item {
            SettingsScreenItemContent(
                shopId, token, scope, onRestart, onGuidebook, onLogout, botOn, greeting, instructions,
                discounts, hoursEnabled, hourStart, hourEnd, note, saving, raw,
            )(this)
        }
    }
}
