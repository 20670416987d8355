/*
 * Turns shop analytics JSON into a BehaviourData report for the customer-behaviour screen, and
 * plays voice-note attachments. parseBehaviour reads the report object directly. When that report
 * is missing, loadBehaviourFallback builds a reduced one from the analytics and chats endpoints
 * and flags it with fromFallback. AnalyzerScreen keeps the loaded data, prefs, error and loading
 * state, and hands them to loadAnalyzerScreen through setter lambdas. Bumping the tick counter
 * reruns that load. VoiceNoteRow owns one MediaPlayer per row and releases it on stop, on
 * completion and when the row leaves composition.
 */
package com.raldavia.shopyaar

import android.media.MediaPlayer
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Returns an empty list when the key is absent or not an array. Entries that are not objects are
 * skipped, so the result can be shorter than the array. Each text field falls back to an alternate
 * key, such as customer for name or updated_at for last_contact.
 */
private fun followupsOf(j: JSONObject, key: String): List<Followup> = buildList {
    // An early return from buildList yields an empty list rather than failing.
    val arr = j.optJSONArray(key) ?: return@buildList
    for (i in 0 until arr.length()) {
        val f = arr.optJSONObject(i) ?: continue
        add(Followup(
            waId = f.optString("wa_id"),
            name = f.optString("name").ifBlank { f.optString("customer") },
            lastText = f.optString("last_text").ifBlank { f.optString("text") },
            lastContact = f.optString("last_contact").ifBlank { f.optString("updated_at") },
            reason = f.optString("reason").ifBlank { "جواب داده نشده" }
        ))
    }
}

/**
 * Every field has a default, so a sparse or empty object still gives a complete BehaviourData,
 * with zero counts, empty lists, and enabled set to true.
 */
fun parseBehaviour(o: JSONObject): BehaviourData {
    val peaks = buildList {
        val a = o.optJSONArray("peak_hours") ?: return@buildList
        for (i in 0 until a.length()) {
            val x = a.optJSONObject(i) ?: continue
            // Peak-hour and product entries that are not objects are dropped. Missing numbers
            // become 0.
            add(PeakHour(x.optInt("hour", 0), x.optInt("messages", 0)))
        }
    }
    val popular = buildList {
        val a = o.optJSONArray("most_asked_products") ?: return@buildList
        for (i in 0 until a.length()) {
            val x = a.optJSONObject(i) ?: continue
            add(AskedProduct(x.optString("product"), x.optInt("mentions", 0)))
        }
    }
    return BehaviourData(
        date = o.optString("date"),
        enabled = o.optBoolean("enabled", true),
        replyMedian7d = if (o.isNull("reply_median_minutes_7d")) null else o.optDouble("reply_median_minutes_7d"),
        replyMedianToday = if (o.isNull("reply_median_minutes_today")) null else o.optDouble("reply_median_minutes_today"),
        unansweredCount = o.optInt("unanswered_count", 0),
        unanswered = followupsOf(o, "unanswered"),
        customers7d = o.optInt("customers_7d", 0),
        newCustomers = o.optInt("new_customers_7d", 0),
        repeatCustomers = o.optInt("repeat_customers_7d", 0),
        ordersToday = o.optInt("orders_today", 0),
        orders7d = o.optInt("orders_7d", 0),
        peakHours = peaks,
        mostAsked = popular,
        followupAnswered = o.optInt("followup_answered", 0),
        followupUnanswered = o.optInt("followup_unanswered", 0),
        followups = followupsOf(o, "followups"),
        lost = followupsOf(o, "lost_customers"),
        summaryText = o.optString("summary_text")
    )
}

/**
 * Matching ignores case and surrounding spaces, so " Incoming " counts while "out" or an empty
 * string does not.
 */
fun isUnansweredDirection(dir: String): Boolean {
    val d = dir.trim().lowercase()
    return d == "user" || d == "in" || d == "incoming" || d == "customer"
}

/** پشتیبان: رفتار مشتری‌ها را از آمار و چت‌های موجود بساز. */
suspend fun loadBehaviourFallback(shopId: String, token: String): BehaviourData {
    // The two requests run one after another. A failure in either one propagates to the caller,
    // because nothing here catches it.
    val analytics = parseAnalytics(Api.get("/$shopId/analytics", token))
    val chatsJson = Api.get("/$shopId/chats?limit=500", token)
    val chats = chatsJson.optJSONArray("chats") ?: JSONArray()

    // Keyed by wa_id, so if a wa_id appears twice, the later chat's last_direction wins for both
    // of its rows.
    val directionByWa = LinkedHashMap<String, String>()
    for (i in 0 until chats.length()) {
        val c = chats.optJSONObject(i) ?: continue
        directionByWa[c.optString("wa_id")] = c.optString("last_direction")
    }

    val cal = Calendar.getInstance()
    // The cutoff is two calendar days before now, in the device's default time zone.
    cal.add(Calendar.DAY_OF_YEAR, -2)
    // تاریخ مرز با ارقام لاتین تا با updated_at قابل مقایسه باشد
    val cutoffDay = String.format(Locale.US, "%04d-%02d-%02d",
        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH))
    // A chat is lost when its last message came from the customer and its date is older than the
    // cutoff. take(10) keeps the yyyy-MM-dd prefix, and zero-padded dates in that form compare as
    // plain strings in date order. An empty updated_at sorts below any cutoff, so it counts as
    // lost.
    val lost = chats.let { arr ->
        buildList {
            for (i in 0 until arr.length()) {
                val c = arr.optJSONObject(i) ?: continue
                val wa = c.optString("wa_id")
                val dir = directionByWa[wa].orEmpty()
                if (isUnansweredDirection(dir)) {
                    val upd = c.optString("updated_at")
                    if (upd.take(10) < cutoffDay) {
                        add(Followup(wa, lastText = c.optString("last_text"), lastContact = upd,
                            reason = "بی‌جواب مانده"))
                    }
                }
            }
        }
    }
    // Only the fields the analytics and chats responses can supply are filled. fromFallback lets the
    // UI tell this report apart from a full one.
    return BehaviourData(
        date = analytics.date,
        unansweredCount = analytics.unansweredCount,
        unanswered = analytics.unanswered.map {
            Followup(it.waId, lastText = it.lastText, lastContact = it.lastContact, reason = "جواب داده نشده")
        },
        customers7d = chats.length(),
        ordersToday = analytics.ordersToday,
        orders7d = analytics.totalOrders,
        lost = lost,
        summaryText = "داده‌های تازه نرسیده است؛ رفتار مشتری‌ها از داده‌های موجود ساخته شد.",
        fromFallback = true
    )
}

/** صفحهٔ تحلیل رفتار مشتری‌ها. */
@Composable
fun AnalyzerScreen(shopId: String, token: String, onOpenChats: () -> Unit) {
    val ctx = LocalContext.current
    // data stays null until the first load succeeds, which is how the first-load notice is told
    // apart from a reload.
    var data by remember { mutableStateOf<BehaviourData?>(null) }
    var prefs by remember { mutableStateOf(PersonalizePrefs()) }
    val errState = remember { mutableStateOf("") }
    var err by errState
    var loading by remember { mutableStateOf(true) }
    val tickState = remember { mutableStateOf(0) }
    var tick by tickState

    // Keyed on tick, so each increment cancels any running load and starts a new one with the same
    // arguments.
    LaunchedEffect(tick) {
        loadAnalyzerScreen(
            context = ctx,
            shopId = shopId,
            loading = { loading = it },
            err = { err = it },
            token = token,
            data = { data = it },
            prefs = { prefs = it }
        )
    }
    // An empty BehaviourData stands in while nothing has loaded, so the summary and content always
    // have a value to render.
    val d = data ?: BehaviourData()
    val scores = prefs.analyzerScores

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp)
    ) {
        item { AnalyzerSummary(d) }
        // The notice shows only before the first result arrives. On a retry the old data stays
        // visible instead.
        if (loading && data == null) item { AnalyzerNotice() }
        if (err.isNotBlank()) item { AnalyzerMessage(errState, tickState) }
        // The trailing lambda increments tick, which triggers the reload above.
        item { AnalyzerContent(d, scores, data, prefs, onOpenChats) { tick++ } }
    }
}

/** ردیف پیام صوتی: دکمهٔ پخش/توقف، عنوان و مدت. */
@Composable
fun VoiceNoteRow(url: String, seconds: Int) {
    var playing by remember { mutableStateOf(false) }
    var err by remember { mutableStateOf("") }
    var player by remember { mutableStateOf<MediaPlayer?>(null) }
    val scope = rememberCoroutineScope()

    // Releases the player when the row leaves composition, so playback does not continue for a row
    // that is no longer shown.
    DisposableEffect(Unit) {
        onDispose {
            try { player?.release() } catch (e: Exception) {}
            player = null
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .clip(PillShape)
                .background(PrimaryBrush)
                .clickable {
                    if (playing) {
                        try { player?.stop() } catch (e: Exception) {}
                        try { player?.release() } catch (e: Exception) {}
                        player = null
                        playing = false
                    } else if (player == null) {
                        err = ""
                        // setDataSource and prepare can block on network or file access, so they run
                        // on the IO dispatcher. The player is held from the start, so a tap while it
                        // prepares starts no second one.
                        val mp = MediaPlayer()
                        player = mp
                        scope.launch(Dispatchers.IO) {
                            try {
                                mp.setDataSource(url)
                                // Resets the row to its idle state when playback ends on its own,
                                // matching what the stop branch does.
                                mp.setOnCompletionListener {
                                    try { it.release() } catch (e: Exception) {}
                                    player = null
                                    playing = false
                                }
                                // prepare must finish before start. If any step throws, the catch
                                // shows the message and leaves playing false.
                                mp.prepare()
                                mp.start()
                                playing = true
                            } catch (e: Exception) {
                                try { mp.release() } catch (_: Exception) {}
                                player = null
                                // An exception without a message gives an empty string, which the
                                // isNotBlank check below hides.
                                err = e.message.orEmpty()
                                playing = false
                            }
                        }
                    }
                }
                .padding(horizontal = 18.dp, vertical = 8.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                if (playing) "توقف" else "▶ پخش",
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = Vazir
            )
        }
        Spacer(Modifier.width(10.dp))
        Column {
            Text("پیام صوتی", color = Ink, fontSize = 15.sp, fontFamily = Vazir)
            // The duration line is omitted when seconds is zero or negative.
            if (seconds > 0) {
                Text(fa(seconds) + " ثانیه", color = Muted, fontSize = 12.sp, fontFamily = Vazir)
            }
        }
    }
    if (err.isNotBlank()) {
        Spacer(Modifier.height(4.dp))
        Text(err, color = danger, fontSize = 12.sp, fontFamily = Vazir)
    }
}
