/*
 * Lets a shop owner personalize the bot. Personalization fields are read from the server settings
 * response, with a fallback for each key to values kept on the device in SharedPreferences under a
 * shop{id}. prefix, and then to fixed defaults. PersonalizeCard drives the flow: it fetches
 * settings and merges them through loadPersonalize. It keeps the result as Compose state, which
 * PersonalizeForm edits by handing back modified copies. On save it calls savePersonalize, which
 * posts to the server and writes the local copy on every path. The option lists pair each stored
 * code with its display label, and parsing accepts only codes found there.
 */
package com.raldavia.shopyaar

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * In every pair the first element is the code that is stored, sent and compared, and the second is
 * only shown; the fallback codes used in parsePersonalize and loadPersonalize are all members of
 * these lists.
 */
val BotTones = listOf("friendly" to "دوستانه", "formal" to "رسمی", "short" to "کوتاه", "warm" to "صمیمی")
val ReplyLanguages = listOf("dari" to "دری", "pashto" to "پشتو")
val ReplyModes = listOf("text" to "متن", "voice" to "وایس", "both" to "هر دو")
/**
 * Turning follow-up off is the selectable code "off", not a separate boolean.
 */
val FollowupStyles = listOf(
    "polite" to "مودبانه", "short" to "یادآوری کوتاه", "offer" to "پیشنهاد تخفیف", "off" to "خاموش"
)

/** کدهای تحلیل → برچسب دری */
val AnalyzerScoreOptions = listOf(
    "orders" to "سفارش",
    "customers" to "مشتری",
    "unanswered" to "بی‌جواب"
)

/** بخش settings پاسخ، یا خود پاسخ اگر آن بخش نبود. */
fun settingsObj(o: JSONObject): JSONObject = o.optJSONObject("settings") ?: o

/** تنظیمات شخصی‌سازی در خود گوشی هم ذخیره می‌شود تا اگر سرور این قسمت را نشناخت،
 * انتخاب‌ها از بین نرود. فقط کلیدهای با پیشوند shop{id}. */

private fun prefsFile(ctx: Context) = ctx.getSharedPreferences("shopyaar_personal", Context.MODE_PRIVATE)

/**
 * Returns null only when the object or the array is missing, and blank entries are dropped; for
 * example ["orders", "", "x"] gives {"orders", "x"}, and an empty array gives an empty set, not
 * null.
 */
private fun strSet(obj: JSONObject?, key: String): Set<String>? = obj?.optJSONArray(key)?.let { arr ->
    (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }.toSet()
}

/**
 * Non-numeric entries fall back to -1 and are filtered out together with negatives, so [3, -2,
 * "a", 0] gives {0, 3}.
 */
private fun intSet(obj: JSONObject?, key: String): Set<Int>? = obj?.optJSONArray(key)?.let { arr ->
    (0 until arr.length()).mapNotNull { idx -> arr.optInt(idx, -1).takeIf { it >= 0 } }.toSet()
}

/** فیلدهای شخصی‌سازی را از تنظیمات سرور می‌خواند؛ مقدار نامعتبر یا نبودِ آن → پیش‌فرض. */
fun parsePersonalize(server: JSONObject?): PersonalizePrefs {
    // With no server object every field takes its default, which is how loadPersonalize's offline
    // call gets a fromServer with nothing in it.
    if (server == null) return PersonalizePrefs()
    // Each code field is kept only if it matches a code in its list, so a bot_tone of "loud" or a
    // missing key (optString gives "") becomes "friendly". Booleans default to true when the key
    // is missing or JSON null. Analyzer scores are filtered to known codes, but the default set
    // applies only when the array itself is absent: ["x"] yields an empty set. A blank
    // daily_summary_time becomes "21:30".
    return PersonalizePrefs(
        botName = server.optString("bot_name"),
        botTone = server.optString("bot_tone")
            .takeIf { v -> BotTones.any { it.first == v } } ?: "friendly",
        replyLanguage = server.optString("reply_language")
            .takeIf { v -> ReplyLanguages.any { it.first == v } } ?: "dari",
        voiceEnabled = if (server.has("voice_enabled") && !server.isNull("voice_enabled"))
            server.optBoolean("voice_enabled") else true,
        replyMode = server.optString("reply_mode")
            .takeIf { v -> ReplyModes.any { it.first == v } } ?: "text",
        followupStyle = server.optString("followup_style")
            .takeIf { v -> FollowupStyles.any { it.first == v } } ?: "polite",
        analyzerEnabled = if (server.has("analyzer_enabled") && !server.isNull("analyzer_enabled"))
            server.optBoolean("analyzer_enabled") else true,
        analyzerScores = (strSet(server, "analyzer_scores")?.filter { k ->
            AnalyzerScoreOptions.any { it.first == k } }?.toSet())
            ?: setOf("orders", "customers", "unanswered"),
        summaryEnabled = if (server.has("daily_summary_enabled") && !server.isNull("daily_summary_enabled"))
            server.optBoolean("daily_summary_enabled") else true,
        summaryTime = server.optString("daily_summary_time").ifBlank { "21:30" },
        disabledProductIds = intSet(server, "disabled_product_ids") ?: emptySet()
    )
}

/** مقدارِ کارِ گوشی: سروس اول، بعد تنظیماتِ ذخیره‌شدهٔ همین گوشی، بعد پیش‌فرض. */
fun loadPersonalize(ctx: Context, shopId: String, wholeResponse: JSONObject?): Pair<PersonalizePrefs, Boolean> {
    // The response may wrap the fields in a "settings" object or carry them at top level, and both
    // forms are accepted.
    val settings = wholeResponse?.let { settingsObj(it) }
    // True when at least one listed key is present. bot_name and daily_summary_enabled are not in
    // the list, so a response holding only those counts as unknown. PersonalizeCard uses this flag
    // to show its local-only notice.
    val serverKnowsPersonalize = settings != null &&
        listOf("bot_tone", "reply_language", "voice_enabled", "reply_mode", "followup_style",
            "analyzer_enabled", "analyzer_scores", "daily_summary_time", "disabled_product_ids"
        ).any(settings::has)
    val sp = prefsFile(ctx)
    // With shopId "7" the keys become "shop7.bot_tone" and so on, which keeps several shops apart
    // in one preferences file.
    val prefix = "shop$shopId."
    // Parsed once, but a parsed value is used below only when the settings object actually has
    // that key.
    val fromServer = parsePersonalize(settings)
    // Local scores go through the same known-code filter as server scores; the result is null when
    // nothing was ever saved for this shop.
    val localScores = sp.getStringSet("${prefix}analyzer_scores", null)
        ?.filter { k -> AnalyzerScoreOptions.any { it.first == k } }?.toSet()
    // Product ids are stored as strings, so they are parsed back here, and entries that are not
    // integers are dropped.
    val localExcluded = sp.getStringSet("${prefix}disabled_product_ids", null)?.mapNotNull { it.toIntOrNull() }?.toSet()
    // For each field the server value wins when settings has the key, otherwise the stored local
    // value, otherwise the default. For example, if settings has bot_tone "formal" but no
    // reply_mode, the tone is "formal" and the mode comes from "shop7.reply_mode", or "text" if
    // that is unset. botName instead takes the server value unless it is blank. The summary fields
    // are read from the local keys summary_enabled and summary_time.
    val result = PersonalizePrefs(
        botName = fromServer.botName.ifBlank { sp.getString("${prefix}bot_name", "") ?: "" },
        botTone = if (settings?.has("bot_tone") == true) fromServer.botTone
            else sp.getString("${prefix}bot_tone", "friendly") ?: "friendly",
        replyLanguage = if (settings?.has("reply_language") == true) fromServer.replyLanguage
            else sp.getString("${prefix}reply_language", "dari") ?: "dari",
        voiceEnabled = if (settings?.has("voice_enabled") == true) fromServer.voiceEnabled
            else sp.getBoolean("${prefix}voice_enabled", true),
        replyMode = if (settings?.has("reply_mode") == true) fromServer.replyMode
            else sp.getString("${prefix}reply_mode", "text") ?: "text",
        followupStyle = if (settings?.has("followup_style") == true) fromServer.followupStyle
            else sp.getString("${prefix}followup_style", "polite") ?: "polite",
        analyzerEnabled = if (settings?.has("analyzer_enabled") == true) fromServer.analyzerEnabled
            else sp.getBoolean("${prefix}analyzer_enabled", true),
        analyzerScores = if (settings?.has("analyzer_scores") == true) fromServer.analyzerScores
            else localScores ?: setOf("orders", "customers", "unanswered"),
        summaryEnabled = if (settings?.has("daily_summary_enabled") == true) fromServer.summaryEnabled
            else sp.getBoolean("${prefix}summary_enabled", true),
        summaryTime = if (settings?.has("daily_summary_time") == true) fromServer.summaryTime
            else sp.getString("${prefix}summary_time", "21:30") ?: "21:30",
        disabledProductIds = if (settings?.has("disabled_product_ids") == true) fromServer.disabledProductIds
            else localExcluded ?: emptySet()
    )
    // The second value reports whether the server recognized any personalization key, as opposed
    // to whether the values came from it.
    return result to serverKnowsPersonalize
}

/**
 * Writes every field under the same prefixed keys that loadPersonalize reads; apply() updates the
 * in-memory preferences at once and writes to disk in the background.
 */
fun savePersonalizeLocal(ctx: Context, shopId: String, p: PersonalizePrefs) {
    prefsFile(ctx).edit()
        .putString("shop${shopId}.bot_name", p.botName)
        .putString("shop${shopId}.bot_tone", p.botTone)
        .putString("shop${shopId}.reply_language", p.replyLanguage)
        .putBoolean("shop${shopId}.voice_enabled", p.voiceEnabled)
        .putString("shop${shopId}.reply_mode", p.replyMode)
        .putString("shop${shopId}.followup_style", p.followupStyle)
        .putBoolean("shop${shopId}.analyzer_enabled", p.analyzerEnabled)
        .putStringSet("shop${shopId}.analyzer_scores", p.analyzerScores)
        .putBoolean("shop${shopId}.summary_enabled", p.summaryEnabled)
        .putString("shop${shopId}.summary_time", p.summaryTime)
        .putStringSet("shop${shopId}.disabled_product_ids", p.disabledProductIds.map { it.toString() }.toSet())
        .apply()
}

/** "" یعنی همه‌جا ذخیره شد؛ در غیر آن، متن خطا. */
suspend fun savePersonalize(ctx: Context, shopId: String, token: String, p: PersonalizePrefs): String {
    // Returns "" on success and an error text otherwise; every path, success or failure, also
    // saves locally, so the device copy always matches the last attempt.
    return try {
        // The main settings post runs first; if it throws, the voice post and the success branch
        // are skipped and control goes to a catch below.
        withContext(Dispatchers.IO) { Api.post("/$shopId/settings", token, p.toSettingsJson()) }
        try {
            withContext(Dispatchers.IO) {
                // Runs only after the settings post has succeeded; a failure here is swallowed, so
                // the function still returns "".
                Api.post("/$shopId/voice-setting", token,
                    JSONObject().put("reply_mode", p.replyMode))
            }
        } catch (_: Exception) { /* همگام‌سازی وایس بهترین تلاش است */ }
        // The local write comes after the server calls, so a cancellation before this point leaves
        // the device copy unchanged.
        savePersonalizeLocal(ctx, shopId, p)
        ""
    } catch (e: Api.ApiError) {
        // خطای سرور: دست‌کم در همین گوشی ذخیره شود.
        savePersonalizeLocal(ctx, shopId, p)
        // Uses the error's own message, or a generic retry text when that message is null.
        e.message ?: "خطا شد، دوباره کوشش کن"
    } catch (_: Exception) {
        // Any other exception, such as a network failure, is reported as no connection.
        savePersonalizeLocal(ctx, shopId, p)
        "انترنت نیست"
    }
}

fun productsFromSettings(server: JSONObject?): List<ProductChoice> {
    // A missing response or a missing "products" array yields no products, which hides the product
    // section of the form.
    val arr = server?.optJSONArray("products") ?: return emptyList()
    return (0 until arr.length()).mapNotNull { idx ->
        val p = arr.optJSONObject(idx) ?: return@mapNotNull null
        // Entries that are not objects or have a blank name are skipped; a missing id becomes -1
        // and a missing price becomes 0.
        val name = p.optString("name").ifBlank { return@mapNotNull null }
        ProductChoice(p.optInt("id", -1), name, p.optLong("price", 0))
    }
}

/**
 * Shows the options as pill buttons, two per row, and highlights the one whose code equals
 * selected; tapping reports the code, not the label.
 */
@Composable
fun ChoiceRow(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Text(label, style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    // chunked(2) splits three options into rows of two and one, and four options into two full
    // rows.
    options.chunked(2).forEach { row ->
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            row.forEach { (value, display) ->
                val active = selected == value
                Box(
                    Modifier.weight(1f).clip(RoundedCornerShape(999.dp))
                        .background(if (active) navActive else iconTile)
                        .clickable { onSelect(value) }
                        .padding(12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        display, color = ink, fontSize = 13.sp, maxLines = 1,
                        fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                        overflow = TextOverflow.Ellipsis, fontFamily = vazir
                    )
                }
            }
            // A lone option gets a weighted spacer beside it, so it keeps half the width instead
            // of stretching across the row.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
        Spacer(Modifier.height(10.dp))
    }
}

/**
 * Puts a label and an optional description on the leading side and a switch on the trailing side;
 * a blank description is not drawn.
 */
@Composable
fun ToggleRow(label: String, description: String = "", checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted column takes all the width the switch leaves, which pushes the switch to
        // the end however long the text is.
        Column(Modifier.weight(1f).padding(end = 12.dp), horizontalAlignment = Alignment.Start) {
            Text(label, style = MaterialTheme.typography.titleMedium)
            if (description.isNotBlank()) {
                Text(description, style = MaterialTheme.typography.bodySmall, lineHeight = 20.sp)
            }
        }
        Switch(
            checked = checked, onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White, checkedTrackColor = green,
                uncheckedTrackColor = borderBlue
            )
        )
    }
}

/**
 * Stateless form: every edit builds a copy of p with one field changed and passes it to onChange,
 * so nothing changes on screen unless the caller stores that copy.
 */
@Composable
fun PersonalizeForm(p: PersonalizePrefs, onChange: (PersonalizePrefs) -> Unit, products: List<ProductChoice>) {
    Field(p.botName, { onChange(p.copy(botName = it)) }, "نام بات")
    Spacer(Modifier.height(14.dp))
    ChoiceRow("لحن بات", BotTones, p.botTone) { onChange(p.copy(botTone = it)) }
    ChoiceRow("زبان پاسخ", ReplyLanguages, p.replyLanguage) { onChange(p.copy(replyLanguage = it)) }

    ToggleRow(
        label = "وایس", description = "بات می‌تواند با صدا جواب بدهد",
        checked = p.voiceEnabled,
        onChange = { onChange(p.copy(voiceEnabled = it)) }
    )
    Spacer(Modifier.height(10.dp))
    // When voice is off, the reply mode chooser is hidden, but p.replyMode keeps its value and is
    // still saved and posted.
    if (p.voiceEnabled) {
        ChoiceRow("حالت پاسخ", ReplyModes, p.replyMode) { onChange(p.copy(replyMode = it)) }
    } else {
        Text(
            "وایس خاموش است — بات فقط با متن جواب می‌دهد.",
            style = MaterialTheme.typography.bodySmall
        )
    }

    ChoiceRow("شیوهٔ پیگیری", FollowupStyles, p.followupStyle) { onChange(p.copy(followupStyle = it)) }

    ToggleRow(
        label = "تحلیل رفتار مشتری‌ها", description = "صفحهٔ «تحلیل» — رفتار مشتری‌ها",
        checked = p.analyzerEnabled,
        onChange = { onChange(p.copy(analyzerEnabled = it)) }
    )
    if (p.analyzerEnabled) {
        Spacer(Modifier.height(10.dp))
        Text("تحلیل چی را بسنجد؟", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        AnalyzerScoreOptions.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                row.forEach { (key, display) ->
                    val on = key in p.analyzerScores
                    Box(
                        Modifier.weight(1f).clip(RoundedCornerShape(999.dp))
                            .background(if (on) navActive else iconTile)
                            .clickable {
                                // Works on a mutable copy so the set inside the current p is never
                                // modified; removing every score is allowed and gives an empty
                                // set.
                                val next = p.analyzerScores.toMutableSet()
                                if (on) next.remove(key) else next.add(key)
                                onChange(p.copy(analyzerScores = next))
                            }
                            .padding(12.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Text(
                            (if (on) "✓ " else "") + display, color = ink, fontSize = 13.sp, maxLines = 1,
                            fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                            overflow = TextOverflow.Ellipsis, fontFamily = vazir
                        )
                    }
                }
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
            Spacer(Modifier.height(10.dp))
        }
    }

    ToggleRow(
        label = "خلاصهٔ روزانه", description = "هر روز یک خلاصه از مشتری‌ها",
        checked = p.summaryEnabled,
        onChange = { onChange(p.copy(summaryEnabled = it)) }
    )
    if (p.summaryEnabled) {
        Spacer(Modifier.height(10.dp))
        // The time is taken as typed, with no format check here; the hint below shows the expected
        // form.
        Field(p.summaryTime, { onChange(p.copy(summaryTime = it)) }, "ساعت خلاصهٔ روزانه",
            keyboardType = KeyboardType.Number)
        Text("مثل 21:30", style = MaterialTheme.typography.bodySmall)
    }

    // The section appears only when the settings response listed at least one product with a name.
    if (products.isNotEmpty()) {
        Spacer(Modifier.height(14.dp))
        Text("کدام جنس‌ها را بات بفروشد؟", style = MaterialTheme.typography.titleMedium)
        Text("جنس خاموش را بات پیشنهاد نمی‌دهد.", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(8.dp))
        products.forEach { prod ->
            val available = prod.id !in p.disabledProductIds
            Row(
                Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(prod.name, style = MaterialTheme.typography.bodyMedium)
                    if (prod.price > 0) Text("${fa(prod.price)} افغانی", style = MaterialTheme.typography.bodySmall)
                }
                Switch(
                    checked = available,
                    onCheckedChange = { on ->
                        val next = p.disabledProductIds.toMutableSet()
                        if (on) next.remove(prod.id) else next.add(prod.id)
                        onChange(p.copy(disabledProductIds = next))
                    },
                    colors = SwitchDefaults.colors(
                        checkedThumbColor = Color.White, checkedTrackColor = green,
                        uncheckedTrackColor = borderBlue
                    )
                )
            }
        }
    }
}

/**
 * Loads, shows and saves one shop's personalization. All state is remembered, so it survives
 * recomposition but not leaving the composition.
 */
@Composable
fun PersonalizeCard(shopId: String, token: String) {
    val ctx = LocalContext.current
    val pState = remember { mutableStateOf(PersonalizePrefs()) }
    var p by pState
    var products by remember { mutableStateOf<List<ProductChoice>>(emptyList()) }
    var loaded by remember { mutableStateOf(false) }
    var serverKnows by remember { mutableStateOf(true) }
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    var reloadKey by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    // Runs again whenever reloadKey changes; loaded is reset first so the spinner shows during
    // each fetch.
    LaunchedEffect(reloadKey) {
        loaded = false
        try {
            val res = withContext(Dispatchers.IO) { Api.get("/$shopId/settings", token) }
            val (loadedP, known) = loadPersonalize(ctx, shopId, res)
            p = loadedP
            serverKnows = known
            // Products are refreshed only on a successful fetch; the offline branch leaves the
            // previous list in place.
            products = productsFromSettings(settingsObj(res))
        } catch (_: Exception) {
            // آفلاین → دست‌کم همان انتخاب‌های ذخیره‌شدهٔ خود گوشی را نشان بده.
            p = loadPersonalize(ctx, shopId, null).first
            serverKnows = false
            note = "انترنت نیست — تنظیمات همین گوشی نشان داده می‌شود"
        }
        loaded = true
    }

    GlassCard(Modifier.fillMaxWidth()) {
        Text("شخصی‌سازی", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        // Until the first load finishes, only the title and the spinner are drawn, so the form
        // never shows default values as if they were loaded.
        if (!loaded) { Loading(); return@GlassCard }
        if (!serverKnows) {
            Text(
                "فعلاً فقط در همین گوشی ذخیره می‌شود؛ بعداً در همه‌جا می‌آید.",
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))
        }
        // Writing the new copy back into p is what makes edits visible and what the save button
        // sends.
        PersonalizeForm(p, { p = it }, products)
        Spacer(Modifier.height(14.dp))
        if (note.isNotBlank()) {
            Text(
                note, Modifier.fillMaxWidth(), color = primaryStart, fontSize = 14.sp,
                fontFamily = vazir, textAlign = TextAlign.Center
            )
        }
        // note is cleared before launching; saveAndNotify then shows a success mark, or the error
        // with a saved-on-this-phone notice.
        PrimaryButton("ذخیرهٔ شخصی‌سازی", loading = saving) {
            saving = true; note = ""
            scope.launch {
                saveAndNotify(ctx, shopId, token, pState, noteState, savingState)
            }
        }
    }
}
