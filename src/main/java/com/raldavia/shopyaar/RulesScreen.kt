/*
 * Edits and stores the chatbot's per-shop rule list, along with tone, greeting and active-hours
 * values that are carried through unchanged. RulesCard fetches the shop's settings, then loadRules
 * merges each field from the server when its key is present and otherwise from a SharedPreferences
 * cache keyed by shop. RulesListEditor edits the list in place through a callback. On save,
 * saveRules posts the whole RulesPrefs to the server and then always writes the local cache, so
 * the device keeps the latest edits even when the network call fails. cleanRules normalises rules
 * at every boundary.
 */
package com.raldavia.shopyaar

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/** Limits on the number of rules and on the length of each rule. */
const val MaxRules = 10
/**
 * take() counts UTF-16 chars, so a 250-char rule is cut to its first 200 before the blank check.
 */
const val MaxRuleChars = 200

/** Trim, per-item cap, drop blanks, cap the list — applied on save AND read. */
fun cleanRules(rules: List<String>): List<String> =
    rules.map { it.trim().take(MaxRuleChars) }
        .filter { it.isNotBlank() }.take(MaxRules)

/**
 * One app-private file holds every shop; keys are separated by the "shop<id>." prefix built by the
 * callers.
 */
private fun rulesPrefsFile(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("shopyaar_rules", Context.MODE_PRIVATE)

/**
 * optString turns non-string elements into their text form; blank entries are dropped before
 * cleanRules, and a null array (absent or non-array key) yields an empty list.
 */
private fun rulesFromJsonArray(arr: JSONArray?): List<String> =
    if (arr == null) emptyList()
    else cleanRules(
        (0 until arr.length()).mapNotNull { arr.optString(it).takeIf { s -> s.isNotBlank() } },
    )

/**
 * Example: "a\n\n  b " splits into ["a", "", "  b "], and cleanRules gives ["a", "b"].
 */
private fun rulesFromNeverSay(text: String): List<String> =
    cleanRules(text.split("\n"))

/**
 * Builds a RulesPrefs from the server settings only, filling defaults for anything missing;
 * loadRules decides per field whether to use these values or the cache.
 */
private fun parseRules(server: JSONObject?): RulesPrefs {
    if (server == null) return RulesPrefs()
    val hours = server.optJSONObject("active_hours")
    // Accept bot_tone, or the "tone" key when bot_tone is blank.
    val serverTone = server.optString("bot_tone").ifBlank { server.optString("tone") }
    // A tone not found among the first elements of BotTones, including a blank one, falls back to
    // "friendly".
    return RulesPrefs(
        tone = serverTone.takeIf { it in BotTones.map { t -> t.first } } ?: "friendly",
        greeting = server.optString("greeting"),
        hoursEnabled = hours?.optBoolean("enabled", true) ?: true,
        hourStart = hours?.optString("start")?.takeIf { it.isNotBlank() } ?: "08:00",
        hourEnd = hours?.optString("end")?.takeIf { it.isNotBlank() } ?: "22:00",
        rules = when {
            // rules_list wins over rules_never_say when both exist; if rules_list is present but
            // not an array, the result is an empty list, not the blob.
            server.has("rules_list") -> rulesFromJsonArray(server.optJSONArray("rules_list"))
            server.has("rules_never_say") -> rulesFromNeverSay(server.optString("rules_never_say"))
            else -> emptyList()
        },
    )
}

/** Merges server settings with the local per-shop cache; the flag tells whether the server has a rules list. */
fun loadRules(ctx: Context, shopId: String, wholeResponse: JSONObject?): Pair<RulesPrefs, Boolean> {
    // settingsObj extracts the settings part of the full response; a null response makes every
    // field below come from the cache.
    val settings = wholeResponse?.let { settingsObj(it) }
    // True when the server sends rules in either shape; RulesCard uses it to choose its save
    // message and its notice under the list.
    val serverHasList = settings != null &&
        (settings.has("rules_list") || settings.has("rules_never_say"))
    val sp = rulesPrefsFile(ctx)
    // Example: shopId "42" gives keys such as "shop42.tone" and "shop42.rules_list".
    val p = "shop$shopId."
    val serverBase = parseRules(settings)
    // Each field prefers the server only when its key is present, so a server that omits greeting
    // keeps the cached greeting instead of resetting it to blank.
    val local = RulesPrefs(
        tone = if (settings != null && (settings.has("bot_tone") || settings.has("tone")))
            serverBase.tone else sp.getString("${p}tone", "friendly") ?: "friendly",
        greeting = if (settings != null && settings.has("greeting")) serverBase.greeting
        else sp.getString("${p}greeting", "") ?: "",
        hoursEnabled = if (settings?.optJSONObject("active_hours") != null) serverBase.hoursEnabled
        else sp.getBoolean("${p}hours_enabled", true),
        hourStart = if (settings?.optJSONObject("active_hours") != null) serverBase.hourStart
        else sp.getString("${p}hour_start", "08:00") ?: "08:00",
        hourEnd = if (settings?.optJSONObject("active_hours") != null) serverBase.hourEnd
        else sp.getString("${p}hour_end", "22:00") ?: "22:00",
        rules = when {
            // Server already speaks the list shape — trust it.
            serverHasList -> serverBase.rules
            // Locally cached as JSON list (can be [ ] — a valid saved state)?
            sp.getString("${p}rules_list", null) != null ->
                rulesFromJsonArray(
                    runCatching {
                        // Corrupt cached JSON is caught and becomes null, which rulesFromJsonArray
                        // turns into an empty list.
                        JSONArray(sp.getString("${p}rules_list", "[]"))
                    }.getOrElse { null },
                )
            // Otherwise fall back to the per-shop newline blob.
            else -> rulesFromNeverSay(sp.getString("${p}never_say", "") ?: "")
        },
    )
    // Returns the merged prefs and whether the server had a rules list.
    return local to serverHasList
}

/**
 * Stores the rules in both shapes so loadRules can read either key.
 */
fun saveRulesLocal(ctx: Context, shopId: String, r: RulesPrefs) {
    val p = "shop$shopId."
    // Normalised before writing, so the cache never holds blank or over-long rules even if the
    // editor list has them.
    val rules = cleanRules(r.rules)
    // apply() commits in memory right away and writes to disk in the background, so a following
    // loadRules in this process already sees the new values.
    rulesPrefsFile(ctx).edit()
        .putString("${p}tone", r.tone)
        .putString("${p}greeting", r.greeting)
        .putBoolean("${p}hours_enabled", r.hoursEnabled)
        .putString("${p}hour_start", r.hourStart)
        .putString("${p}hour_end", r.hourEnd)
        .putString("${p}rules_list", JSONArray(rules).toString())
        // Also keep the newline blob updated.
        .putString("${p}never_say", rules.joinToString("\n"))
        .apply()
}

/** Server save + instant local cache. Returns "" on success, else the reason. */
suspend fun saveRules(ctx: Context, shopId: String, token: String, r: RulesPrefs): String =
    try {
        // The network call runs on the IO dispatcher, and the local write comes only after it
        // returns without throwing.
        withContext(Dispatchers.IO) { Api.post("/$shopId/settings", token, r.toSettingsJson()) }
        saveRulesLocal(ctx, shopId, r)
        ""
    } catch (e: Api.ApiError) {
        // Server-reported errors still cache locally and pass the server's message up, with a
        // fixed fallback when it has none.
        saveRulesLocal(ctx, shopId, r)
        e.message ?: "خطا شد، دوباره کوشش کن"
    } catch (e: Exception) {
        // Any other failure is reported with a fixed offline message; the edits are still cached.
        saveRulesLocal(ctx, shopId, r)
        "انترنت نیست"
    }

@Composable
fun RulesListEditor(rules: List<String>, onChange: (List<String>) -> Unit) {
    // Shows at most 3 rule rows until "نمایش همهٔ قوانین" is tapped.
    var showAll by remember { mutableStateOf(false) }
    // The raw list may contain a blank row being typed; the add limit counts only real rules, so
    // 10 rows with one blank still allow adding.
    val cleaned = cleanRules(rules) // decides whether another rule may be added

    if (rules.isEmpty()) {
        Text(
            "هنوز قانونی نیست — یک قانون اضافه کن.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
    } else {
        // visible is always a prefix of rules, so index i below is also its index in the full list
        // for edits and deletes.
        val visible = if (showAll || rules.size <= 3) rules else rules.take(3)
        visible.forEachIndexed { i, rule ->
            Row(verticalAlignment = Alignment.Top) {
                Box(Modifier.weight(1f)) {
                    // Each edit copies the list and replaces one entry, keeping the list immutable
                    // for the caller's state.
                    Field(
                        rule,
                        { v -> onChange(rules.toMutableList().also { l -> l[i] = v }) },
                        "قانون ${i + 1}",
                        singleLine = false,
                        minLines = 2,
                        placeholder = "مثل: دربارهٔ جنس‌های دیگر دکان حرف نزن.",
                    )
                }
                Spacer(Modifier.width(8.dp))
                // Per-item delete button.
                Box(
                    Modifier
                        .padding(top = 10.dp)
                        .clickable { onChange(rules.toMutableList().also { l -> l.removeAt(i) }) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                ) {
                    // Tapping the row removes rule i, including a blank row.
                    Text("×", fontSize = 22.sp, fontWeight = FontWeight.Bold,
                        fontFamily = vazir, color = danger)
                }
            }
            Spacer(Modifier.height(12.dp))
        }
        // The expand button appears only while rows are hidden; once tapped, it does not come back
        // while this editor stays in composition.
        if (rules.size > 3 && !showAll) {
            TextButton(onClick = { showAll = true }) {
                Text(
                    "نمایش همهٔ قوانین (${rules.size.fa()}) ›",
                    color = primaryStart, fontSize = 14.sp, fontFamily = vazir,
                )
            }
            Spacer(Modifier.height(12.dp))
        }
    }
    if (cleaned.size < MaxRules) {
        // A new empty row is added only if the last row already has text, so repeated taps cannot
        // stack blank rows.
        OutlinedButton(
            onClick = { if (rules.isEmpty() || rules.last().isNotBlank()) onChange(rules + "") },
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = primaryStart,
                containerColor = glassStrong),
            border = BorderStroke(1.dp, borderBlue),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
        ) {
            Text("افزودن یک قانون تازه", fontFamily = vazir, fontWeight = FontWeight.Bold, fontSize = 15.sp)
        }
    } else {
        Text("بیشتر از $MaxRules قانون نمی‌شود.",
            style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Loads the merged rules on entry, shows a loader until then, and saves through saveRules,
 * reporting through ok, err and the snackbar.
 */
@Composable
fun RulesCard(shopId: String, token: String) {
    val ctx = LocalContext.current
    val showSnack = LocalShowSnack.current
    // The editor's working copy; edits replace it with r.copy, and onSave sends it whole.
    var r by remember { mutableStateOf(RulesPrefs()) }
    // Whether the server already sent rules in either shape; when false, saved rules get a message
    // saying they will reach the bot soon.
    var serverOk by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }
    var ok by remember { mutableStateOf("") }
    var err by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    val reloadKey by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Runs when first composed; loaded gates the editor so it never shows the default empty
    // RulesPrefs as if it were real.
    LaunchedEffect(reloadKey) {
        loaded = false
        try {
            val settings = withContext(Dispatchers.IO) { Api.get("/$shopId/settings", token) }
            val (lr, sOk) = loadRules(ctx, shopId, settings)
            r = lr
            serverOk = sOk
        } catch (e: Exception) {
            // When the fetch throws, only the cache is used, and the offline notice is placed in
            // ok.
            r = loadRules(ctx, shopId, null).first
            serverOk = false
            ok = "انترنت نیست — قوانین همین گوشی نشان داده می‌شود"
        }
        loaded = true
    }

    fun onSave() {
        // Accepts one or two hour digits and exactly two minute digits: "8:30" passes, "08:3" and
        // "8.30" fail.
        val timeRe = Regex("""^\d{1,2}:\d{2}$""")
        if (r.hoursEnabled &&
            (!timeRe.matches(r.hourStart.trim().latinDigits()) ||
                !timeRe.matches(r.hourEnd.trim().latinDigits()))
        ) {
            // The time check applies only when hoursEnabled is true; when it fails, the save stops
            // before any network call.
            err = "ساعت را مثل 08:00 بنویس"; return
        }
        // Clears old messages and raises busy, which shows the save button's loading state.
        busy = true; ok = ""; err = ""
        scope.launch {
            val e = saveRules(ctx, shopId, token, r)
            // On failure the rules are still kept on this device
            // (saveRulesLocal ran inside saveRules).
            if (e.isNotBlank()) { ok = "$e — در همین گوشی ذخیره شد"; showSnack(ok) }
            else if (cleanRules(r.rules).isNotEmpty() && !serverOk) {
                // A save that succeeded but had no server rules list earlier gets a message saying
                // the rules will reach the bot soon.
                showSnack("ذخیره شد ✓ — قوانین به‌زودی به بات می‌رسند")
            } else { showSnack("ذخیره شد ✓") }
            // busy is reset on every path because saveRules returns a message instead of throwing.
            busy = false
        }
    }

    GlassCard(Modifier.fillMaxWidth()) {
        Text("قوانین", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))
        Text(
            "به بات بگو چطور رفتار کند — فقط لحن و رفتار.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(14.dp))
        if (!loaded) Loading() else {
            Text(
                "لحن، خوش‌آمد و ساعت کاری در تنظیمات ›",
                color = primaryStart,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(16.dp))
            Text("قوانین بات", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(12.dp))
            // The editor only replaces the rules field; tone, greeting and hours pass through
            // unchanged into the next save.
            RulesListEditor(r.rules) { r = r.copy(rules = it) }
            // Uses the same condition as the post-save message, so the notice shows only when
            // there are real rules and serverOk is false.
            if (cleanRules(r.rules).isNotEmpty() && !serverOk) {
                Spacer(Modifier.height(10.dp))
                Text("به‌زودی به بات می‌رسد.", color = primaryStart,
                    style = MaterialTheme.typography.bodySmall)
            }
            Spacer(Modifier.height(16.dp))
            // Validation errors are shown in red above the button, and network results in the
            // primary colour below them.
            if (err.isNotBlank()) Text(err, color = danger, fontSize = 14.sp, fontFamily = vazir, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            if (err.isNotBlank()) Spacer(Modifier.height(8.dp))
            if (ok.isNotBlank()) Text(ok, color = primaryStart, fontSize = 14.sp, fontFamily = vazir, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            // Passes onSave as a function reference; it reads the current r when tapped.
            PrimaryButton("ذخیرهٔ قوانین", loading = busy, onClick = ::onSave)
        }
    }
}
