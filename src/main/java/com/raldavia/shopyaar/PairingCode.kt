/*
 * Builds the screen for linking a shop's Waha session, either by scanning a square on another
 * screen or by entering a pairing code, and wraps the two panel calls it needs. Both network
 * functions switch to the IO dispatcher, send the shop token in a header and go through panelCall,
 * which turns every failure into an Api.ApiError carrying an HTTP code or 0. ConnectOptions first
 * reads the session status and polls it while the session is starting. It then either shows a
 * final state and stops, or shows the two method tabs. On the code tab, the phone number is
 * checked locally before requestPairingCode is called, and server error tokens are mapped to Dari
 * text by pairingCodeErrorDari.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * Created lazily once and shared by both panel calls; the 45-second read timeout leaves room for a
 * slow code request.
 */
private val panelClient: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .build()
}

private val jsonType = "application/json; charset=utf-8".toMediaType()

/** ادرس ریشهٔ سایت (بدون /api/app) */
private fun panelBase(): String = Api.base("https://store.example/shopyaar/api/app").substringBefore("/api/app")

/**
 * شماره را برای request-code آماده می‌کند: فقط رقم، با کود کشور (مثلاً 93700123456).
 * null یعنی شمارهٔ بد است.
 */
fun normalizePhoneForCode(raw: String): String? {
    // Trimming before removePrefix means a leading "+" behind spaces is still removed; a "+"
    // anywhere else survives and fails the digit check below.
    var s = latinDigits(raw.trim()).removePrefix("+")
    // Only spaces, dashes and parentheses are dropped. For example, "+93 (700) 123-456" becomes
    // "93700123456", 11 digits, which is accepted.
    s = s.filter { it != ' ' && it != '-' && it != '(' && it != ')' }
    // Blank input, or input with any other character such as a letter or a dot, returns null, and
    // the caller shows the bad-number message.
    if (s.isEmpty() || !s.all(Char::isDigit)) return null
    // ۸ تا ۱۵ رقم
    return s.takeIf { it.length in 8..15 }
}

/**
 * Runs a blocking call, so callers must already be off the main thread. On success it returns the
 * parsed body; otherwise it throws ApiError.
 */
private fun panelCall(req: Request): JSONObject {
    val resp = try {
        panelClient.newCall(req).execute()
    } catch (_: IOException) {
        // Code 0 marks a transport failure; pairingCodeErrorDari treats 0 as "no internet".
        throw Api.ApiError(0, "انترنت نیست")
    }
    // use closes the response on every path, including the throw for a non-success status.
    return resp.use {
        val body = it.body?.string().orEmpty()
        // A blank or non-JSON body becomes an empty object, so a success with no body yields empty
        // fields rather than an exception.
        val json = try {
            if (body.isBlank()) JSONObject() else JSONObject(body)
        } catch (_: Exception) {
            JSONObject()
        }
        if (!it.isSuccessful) {
            // The server's "error" field wins over "message". These are the tokens such as
            // bad_phone that pairingCodeErrorDari matches.
            val msg = json.optString("error").ifBlank { json.optString("message") }
            throw Api.ApiError(
                it.code,
                msg.ifBlank {
                    // Used only when neither field has text: 401 and 403 mean bad credentials, and
                    // any other status gets a generic retry text.
                    when (it.code) {
                        401, 403 -> "معلومات درست نیست"
                        else -> "خطا شد، دوباره کوشش کن"
                    }
                },
            )
        }
        json
    }
}

/** وضعیت وصل واتس‌اپ را از پنل می‌خواند. */
suspend fun fetchWahaStatus(shopId: String, token: String): String = withContext(Dispatchers.IO) {
    // panelBase strips the trailing "/api/app" from its fixed address, so this path is built from
    // the site root.
    val req = Request.Builder()
        .url("${panelBase()}/api/panel/$shopId/waha/status")
        .get()
        .header("X-Panel-Token", token)
        .build()
    // optString gives an empty string when "status" is missing; ConnectOptions turns blank into
    // "unknown".
    panelCall(req).optString("status")
}

/** شمارهٔ نرمال‌شده را برای Waha می‌فرستد و کُد جفت‌سازی می‌گیرد. */
suspend fun requestPairingCode(shopId: String, token: String, phone: String): String =
    withContext(Dispatchers.IO) {
        // The phone is sent exactly as passed; ConnectOptions passes only output of
        // normalizePhoneForCode.
        val body = JSONObject().put("phone", phone).toString().toRequestBody(jsonType)
        val req = Request.Builder()
            .url("${panelBase()}/api/panel/$shopId/waha/request-code")
            .post(body)
            .header("X-Panel-Token", token)
            .build()
        // A success without a "code" field returns an empty string, which the screen treats as no
        // code shown.
        panelCall(req).optString("code")
    }

/** پیام دری برای خطای گرفتن کود. */
fun pairingCodeErrorDari(e: Api.ApiError): String = when {
    // Order matters: auth statuses are checked first, so a 403 carrying bad_phone still asks the
    // user to log in again.
    e.code == 401 || e.code == 403 -> "نشد — دوباره داخل شو"
    // Also matches the text panelCall sets for IOException, in case the code is not 0.
    e.code == 0 || e.message == "انترنت نیست" -> "انترنت نیست"
    e.message == "bad_phone" -> "شماره درست نیست — با کود کشور بنویس، مثل 93700123456"
    e.message == "not_ready" -> "هنوز آماده نیست — چند لحظه صبر کن و دوباره کوشش کن، یا از مربع استفاده کن"
    e.message == "restarting" -> "در حال شروع دوباره است — چند لحظه صبر کن و دوباره «کود بگیر» را بزن"
    e.message == "no_session" -> "وصل تازه بساز — صفحهٔ وصل کردن را باز کن و دوباره کوشش کن"
    // Any message starting with "waha_http_", for example "waha_http_502", gets the same retry
    // text as code_unavailable.
    e.message == "code_unavailable" || e.message?.startsWith("waha_http_") == true ->
        "کود گرفته نشد — دوباره کوشش کن"
    else -> "خطا شد، دوباره کوشش کن"
}

/**
 * گزینه‌های وصل واتس‌اپ: با مربع یا با کود جفت‌سازی.
 * [onOpenPanel] صفحهٔ وصل کردن را باز می‌کند.
 */
@Composable
fun ConnectOptions(
    shopId: String,
    token: String,
    onOpenPanel: () -> Unit,
    onStatus: (String?) -> Unit = {},
) {
    val showSnack = LocalShowSnack.current
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()

    // All state is kept with remember, so it lasts across recompositions but not when
    // ConnectOptions leaves the composition.
    var phone by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(0) } // 0 = با مربع، 1 = با کود
    var waStatus by remember { mutableStateOf<String?>(null) }
    var statusFailed by remember { mutableStateOf(false) }
    // Key of the status effect below: each increment cancels the running effect and starts a fresh
    // read, whether from polling or from the recheck button.
    var statusReload by remember { mutableStateOf(0) }
    var pairingCode by remember { mutableStateOf("") }
    var codeBusy by remember { mutableStateOf(false) }
    var codeError by remember { mutableStateOf("") }

    // وضعیت وصل را می‌خواند؛ تا وقتی restarting/starting است، هر سه ثانیه تازه می‌شود.
    LaunchedEffect(statusReload) {
        // Cleared first, so a successful retry removes the failure note at the bottom.
        statusFailed = false
        try {
            val st = fetchWahaStatus(shopId, token)
            // Blank becomes "unknown", so null is kept only for a failed read and statusFailed
            // stays tied to it.
            waStatus = st.ifBlank { "unknown" }
            onStatus(waStatus)
        } catch (e: CancellationException) {
            // Replaced by the read of the newer key, or the screen left: no failure to report.
            throw e
        } catch (_: Api.ApiError) {
            waStatus = null
            statusFailed = true
            onStatus(null)
        } catch (_: Exception) {
            waStatus = null
            statusFailed = true
            onStatus(null)
        }
        // Self-polling: after 3000 ms the key is bumped, which relaunches this effect. It stops as
        // soon as a read returns another status or fails.
        if (waStatus == "restarting" || waStatus == "starting") {
            delay(3000)
            statusReload++
        }
    }

    // "working" and "no_session" return early, hiding the tabs. null, "scan" and "unknown" add
    // nothing above them. Any other status adds a waiting note with a manual recheck.
    when (waStatus) {
        "working" -> {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.clip(pillShape).background(Color(0xFFE3F7EC)).padding(10.dp),
                    contentAlignment = Alignment.TopStart,
                ) { AppIcon("check", green, 24.dp) }
                Spacer(Modifier.width(12.dp))
                Text("واتس‌اپ وصل است ✓", style = MaterialTheme.typography.titleMedium)
            }
            return
        }
        "no_session" -> {
            Text("هنوز وصل ساخته نشده است.", style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 28.sp))
            Spacer(Modifier.height(16.dp))
            PrimaryButton("باز کردن صفحهٔ وصل کردن", fullWidth = true, onClick = onOpenPanel)
            return
        }
        // A null status also shows the tabs, so the user can still try either method after a
        // failed read.
        null, "scan", "unknown" -> {}
        else -> {
            Text(
                if (waStatus == "restarting" || waStatus == "starting")
                    "در حال شروع دوباره است — چند لحظه صبر کن."
                else
                    "هنوز آماده نیست — چند لحظه صبر کن و دوباره کوشش کن.",
                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 28.sp),
            )
            Spacer(Modifier.height(16.dp))
            SecondaryPill("دوباره چک کن") { statusReload++ }
            Spacer(Modifier.height(20.dp))
        }
    }

    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        ConnectTab("با مربع", tab == 0, Modifier.weight(1f)) { tab = 0 }
        ConnectTab("با کود", tab == 1, Modifier.weight(1f)) { tab = 1 }
    }
    Spacer(Modifier.height(20.dp))

    if (tab == 0) {
        ConnectStep("۱", "واتس‌اپ را در گوشی‌ات باز کن.")
        Spacer(Modifier.height(12.dp))
        ConnectStep("۲", "سه‌نقطه ← «دستگاه‌های وصل‌شده» ← «وصل کردن دستگاه».")
        Spacer(Modifier.height(12.dp))
        ConnectStep("۳", "دوربین را به مربع بگیر تا «وصل است» شود.")
        Spacer(Modifier.height(16.dp))
        Text("هر ۱۴ روز یک بار واتس‌اپ را باز کن تا وصل بماند.", style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(20.dp))
        PrimaryButton("باز کردن صفحهٔ وصل کردن", fullWidth = true, onClick = onOpenPanel)
    } else {
        // Editing the number clears codeError, which also clears the field's error look.
        Field(
            phone,
            { phone = it; codeError = "" },
            "شمارهٔ واتس‌اپ",
            keyboard = KeyboardType.Phone,
            placeholder = "93700123456",
            isError = codeError.isNotBlank(),
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "با کود کشور بنویس، مثل 93700123456 — شماره فقط برای همین کود است و جایی ذخیره نمی‌شود.",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(16.dp))
        PrimaryButton(
            if (pairingCode.isBlank()) "کود بگیر" else "کود تازه بگیر",
            fullWidth = true,
            loading = codeBusy,
        ) {
            // Validation happens before any network call; a bad number never reaches the panel.
            val normalized = normalizePhoneForCode(phone)
            if (normalized == null) {
                codeError = "شماره درست نیست — با کود کشور بنویس، مثل 93700123456"
            } else {
                // codeBusy drives the button's loading look until the coroutine below finishes.
                codeBusy = true
                codeError = ""
                // Launched in the remembered scope, so the request is cancelled if this composable
                // leaves the composition.
                scope.launch {
                    try {
                        // A failed request keeps the previous pairingCode on screen, shown
                        // together with the new error.
                        pairingCode = requestPairingCode(shopId, token, normalized)
                    } catch (e: Api.ApiError) {
                        codeError = pairingCodeErrorDari(e)
                    } catch (_: Exception) {
                        codeError = "انترنت نیست"
                    }
                    // Runs after either catch as well as on success, so the loading state always
                    // ends.
                    codeBusy = false
                }
            }
        }
        if (codeError.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(codeError, modifier = Modifier.fillMaxWidth(), color = danger, fontSize = 14.sp, fontFamily = vazir, textAlign = TextAlign.Center)
        }
        // The code box and its four steps appear only after a non-blank code has arrived.
        if (pairingCode.isNotBlank()) {
            Spacer(Modifier.height(20.dp))
            // کود جفت‌سازی، درشت و وسط کارت
            Box(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .border(1.dp, green, RoundedCornerShape(18.dp))
                    .background(glassStrong)
                    .padding(vertical = 18.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = pairingCode,
                    color = ink,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = vazir,
                    letterSpacing = 6.sp,
                    textAlign = TextAlign.Center,
                )
            }
            Spacer(Modifier.height(16.dp))
            // Copies the exact code string and confirms with a snackbar.
            SecondaryPill("کاپی") {
                clipboard.setText(AnnotatedString(pairingCode))
                showSnack("کود کاپی شد")
            }
            Spacer(Modifier.height(20.dp))
            ConnectStep("۱", "واتس‌اپ را در گوشی‌ات باز کن.")
            Spacer(Modifier.height(12.dp))
            ConnectStep("۲", "سه‌نقطه ← «دستگاه‌های وصل‌شده» ← «وصل کردن دستگاه».")
            Spacer(Modifier.height(12.dp))
            ConnectStep("۳", "«وصل با شمارهٔ تلفون» را بزن.")
            Spacer(Modifier.height(12.dp))
            ConnectStep("۴", "کود را بنویس تا «وصل است» شود.")
            Spacer(Modifier.height(16.dp))
            Text("کود چند دقیقه کار می‌کند؛ اگر نشد، کود تازه بگیر.", style = MaterialTheme.typography.bodySmall)
        }
    }

    // Only true after a failed status read, when waStatus is null, so it never shows on the
    // early-return branches.
    if (statusFailed) {
        Spacer(Modifier.height(12.dp))
        Text("وضعیت وصل خوانده نشد — اگر نشد، صفحهٔ وصل کردن را باز کن.", style = MaterialTheme.typography.bodySmall)
    }
}

// دکمهٔ انتخاب روش وصل (مربع یا کود)
@Composable
private fun ConnectTab(text: String, selected: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // The selected tab uses the primary colour with white text; the other uses the tile colour
    // with ink text. heightIn keeps each tab at least 44 dp tall.
    Box(
        modifier
            .heightIn(min = 44.dp)
            .clip(pillShape)
            .background(if (selected) primary else iconTile)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = if (selected) Color.White else ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = vazir,
            textAlign = TextAlign.Center,
        )
    }
}
