/*
 * Renders a multi-step shop setup wizard that walks through WIZARD_TOTAL steps, with a progress
 * bar, the current step's title and content, and Next, Skip, Back and finish controls. All
 * editable values are Compose state held in WizardScreen and passed with setter lambdas to
 * wizardScreenGlassContent, which draws the step body. A one-time LaunchedEffect fills those
 * values from the analytics and shop loaders. Each forward move hands the whole state to
 * wizardScreenSaveAndGo.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Bounds the step index (0..7), the progress fraction and the last-step check. The steps title
 * list below has exactly this many entries, so steps[step] stays in range.
 */
private const val WIZARD_TOTAL = 8

/**
 * ویزارد راه‌اندازی دکان در هشت مرحله.
 */
@Composable
fun WizardScreen(
    shopId: String, token: String, startStep: Int, firstRun: Boolean,
    defaultPrice: Long, onGuidebook: () -> Unit, onFinish: () -> Unit,
) {
    val ctx = LocalContext.current
    val showSnack = LocalShowSnack.current
    val scope = rememberCoroutineScope()
    // Out-of-range start steps are clamped, so -3 becomes 0 and 12 becomes 7.
    var step by remember { mutableStateOf(startStep.coerceIn(0, WIZARD_TOTAL - 1)) }
    // Set once the user navigates. The async load checks it so that a late response never pulls
    // the user back to a saved step.
    var moved by remember { mutableStateOf(false) }   // کاربر بین قدم‌ها حرکت کرده؟
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }

    var greeting by remember { mutableStateOf("") }

    // ساعت‌های کاری
    var alwaysOpen by remember { mutableStateOf(false) }
    var hourStart by remember { mutableStateOf("08:00") }
    var hourEnd by remember { mutableStateOf("22:00") }

    val discounts = remember { mutableStateListOf<String>() }
    val products = remember { mutableStateListOf<WizardProduct>() }

    var priceFirstInput by remember { mutableStateOf("") }
    var priceRenewInput by remember { mutableStateOf("") }
    var planLabelInput by remember { mutableStateOf("") }

    var instructions by remember { mutableStateOf("") }

    // شخصی‌سازی
    var personalize by remember { mutableStateOf(PersonalizePrefs()) }

    // قیمت و شرایط خرید چندمرحله‌ای
    var wPriceFirst by remember { mutableStateOf(defaultPrice) }
    // Stays in place only if the analytics load below fails, because the loader overwrites it.
    var wPriceRenew by remember { mutableStateOf(250L) }
    var wPlanLabel by remember { mutableStateOf("") }
    var wPlanAgreed by remember { mutableStateOf(false) }
    var wPrepay by remember { mutableStateOf<List<PrepayOption>>(emptyList()) }

    // بارگذاری شرایط اشتراک و تنظیمات فعلی دکان
    LaunchedEffect(Unit) {
        // The analytics and shop loads use separate try blocks. A failure in the first one still
        // lets the shop settings load, and any failure leaves the defaults above in place.
        try {
            val aj = withContext(Dispatchers.IO) { loadAnalytics(shopId, token) }
            val an = parseAnalytics(aj)
            wPriceFirst = an.priceFirst
            wPriceRenew = an.priceRenew
            wPlanLabel = an.planLabel
            wPlanAgreed = an.planAgreed
            wPrepay = an.prepay
        } catch (e: Exception) {
        }
        try {
            val j = withContext(Dispatchers.IO) { loadShop(shopId, token) }
            val s = settingsObj(j)
            greeting = s.optString("greeting")
            instructions = s.optString("instructions")
            personalize = loadPersonalize(ctx, shopId, j).first
            // ساعت‌های کاری ذخیره‌شده
            s.optJSONObject("active_hours")?.let { h ->
                alwaysOpen = !h.optBoolean("enabled", true)
                // A blank or missing time keeps the default, so a stored {"start":""} still shows
                // 08:00.
                h.optString("start").takeIf { it.isNotBlank() }?.let { hourStart = it }
                h.optString("end").takeIf { it.isNotBlank() }?.let { hourEnd = it }
            }
            s.optJSONArray("discount_percents")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Non-numeric and negative entries fall back to -1 and are dropped. For
                    // example [10,"x",-5,20] yields "10" and "20".
                    val v = arr.optInt(i, -1)
                    if (v >= 0) discounts.add(v.toString())
                }
            }
            // جنس‌ها: نام ← تعداد جنس از products (اولویت) یا stock (کلید نام یا شناسه)
            val st = s.optJSONObject("stock")
            s.optJSONArray("products")?.let { arr ->
                for (i in 0 until arr.length()) {
                    // Entries that are not objects, or that have a blank name, are skipped
                    // entirely.
                    val o = arr.optJSONObject(i) ?: continue
                    val nm = o.optString("name").takeIf { it.isNotBlank() } ?: continue
                    // Quantity priority: the product's own qty, then stock keyed by name, then
                    // stock keyed by the product id. With {"name":"Tea","id":"p1"} and stock
                    // {"p1":5}, q is 5.
                    val q = when {
                        o.has("qty") -> o.optInt("qty", 0)
                        st != null && st.has(nm) -> st.optInt(nm, 0)
                        st != null && st.has(o.optString("id")) -> st.optInt(o.optString("id"), 0)
                        else -> 0
                    }
                    // Zero or missing price and quantity become empty strings, so the input field
                    // shows blank instead of "0".
                    val price = o.optLong("price", 0).let { if (it > 0) it.toString() else "" }
                    products.add(WizardProduct(nm, price, if (q > 0) q.toString() else ""))
                }
            }
            // از قدمی که کاربر رسیده ادامه بده؛ فقط اگر کاربر هنوز جابه‌جا نشده و قدم شروع داده نشده.
            if (!moved && startStep <= 0) {
                val sf = parseShopFlags(j)
                if (sf.setupStep in 1 until WIZARD_TOTAL) step = sf.setupStep
            }
        } catch (e: Exception) {
        }
    }

    // عنوان مراحل ویزارد
    val steps = listOf(
        "\u067E\u06CC\u0627\u0645 \u062E\u0648\u0634\u200C\u0622\u0645\u062F",
        "\u0633\u0627\u0639\u062A \u06A9\u0627\u0631\u06CC",
        "\u062A\u062E\u0641\u06CC\u0641",
        "\u062C\u0646\u0633\u200C\u0647\u0627 \u0648 \u0645\u0648\u062C\u0648\u062F\u06CC",
        "\u062F\u0633\u062A\u0648\u0631 \u0628\u0627\u062A",
        "\u0634\u062E\u0635\u06CC\u200C\u0633\u0627\u0632\u06CC",
        "\u0648\u0635\u0644 \u0648\u0627\u062A\u0633\u200C\u0627\u067E",
        "\u0627\u0634\u062A\u0631\u0627\u06A9 \u0648 \u067E\u0631\u062F\u0627\u062E\u062A",
    )

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 26.dp),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        Text("راه‌اندازی دکان", style = MaterialTheme.typography.headlineLarge)
        Spacer(Modifier.height(12.dp))
        // The fraction is (step + 1) / 8, so step 0 shows 0.125 and the last step shows 1.0.
        LinearProgressIndicator(
            progress = { (step + 1) / WIZARD_TOTAL.toFloat() },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
            color = primary, trackColor = borderBlue,
        )
        Spacer(Modifier.height(8.dp))
        Text(steps[step], textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(16.dp))

        // ── محتوای مرحلهٔ جاری ──
        GlassCard(Modifier.fillMaxWidth()) {
            // The state is hoisted here and each value goes in with its setter, so edits made
            // inside the card survive step changes and reach the save call.
            wizardScreenGlassContent(
                this, discounts, products, shopId, token, ctx, scope, showSnack,
                step, { step = it }, greeting, { greeting = it }, alwaysOpen, { alwaysOpen = it },
                hourStart, { hourStart = it }, hourEnd, { hourEnd = it },
                priceFirstInput, { priceFirstInput = it }, priceRenewInput, { priceRenewInput = it },
                planLabelInput, { planLabelInput = it }, instructions, { instructions = it },
                personalize, { personalize = it }, error, { error = it },
                wPlanLabel, { wPlanLabel = it }, wPlanAgreed, { wPlanAgreed = it },
                wPriceFirst, { wPriceFirst = it }, wPriceRenew, { wPriceRenew = it },
                wPrepay, { wPrepay = it }, loading, { loading = it },
            )
        }
        Spacer(Modifier.height(18.dp))
        // While a save runs, the spinner replaces all step buttons and the cancel link below is
        // hidden, which blocks overlapping saves.
        if (loading) {
            Loading()
        } else if (step < WIZARD_TOTAL - 1) {
            // Next is shown on every step except the last one.
            PrimaryButton("بعدی") {
                // در قدم ساعت کاری، ساعت‌ها باید به شکل 08:00 باشند
                if (step == 1 && !alwaysOpen && !Regex("^\\d{1,2}:\\d{2}$").matches(latinDigits(hourStart.trim())) ||
                    step == 1 && !alwaysOpen && !Regex("^\\d{1,2}:\\d{2}$").matches(latinDigits(hourEnd.trim()))
                ) {
                    error = "ساعت را مثل 08:00 بنویس"
                } else {
                    // Next targets step + 1 with true. Skip makes the same call but passes false.
                    wizardScreenSaveAndGo(
                        firstRun, scope, { loading = it }, { error = it }, step, { step = it }, discounts, products,
                        ctx, shopId, greeting, alwaysOpen, hourStart, hourEnd, instructions, personalize, onFinish,
                        token, { moved = it }, step + 1, true,
                    )
                }
            }
            Spacer(Modifier.height(10.dp))
            // قبلی و رد کن در یک ردیف زیر دکمهٔ بعدی
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                if (step > 0) {
                    // Back changes only local state and makes no save call. Setting moved blocks
                    // the loader's step override.
                    LinkText("قبلی") { moved = true; step -= 1 }
                } else {
                    // Keeps Skip pushed to the right end of the SpaceBetween row when Back is
                    // hidden.
                    Spacer(Modifier.width(10.dp))
                }
                LinkText("رد کن") {
                    wizardScreenSaveAndGo(
                        firstRun, scope, { loading = it }, { error = it }, step, { step = it }, discounts, products,
                        ctx, shopId, greeting, alwaysOpen, hourStart, hourEnd, instructions, personalize, onFinish,
                        token, { moved = it }, step + 1, false,
                    )
                }
            }
        } else {
            // On the last step the target stays at WIZARD_TOTAL - 1, and one extra trailing true
            // is passed compared with the Next and Skip calls.
            PrimaryButton("تمام شد") {
                wizardScreenSaveAndGo(
                    firstRun, scope, { loading = it }, { error = it }, step, { step = it }, discounts, products,
                    ctx, shopId, greeting, alwaysOpen, hourStart, hourEnd, instructions, personalize, onFinish,
                    token, { moved = it }, WIZARD_TOTAL - 1, false, true,
                )
            }
            Spacer(Modifier.height(10.dp))
            // آخرین قدم: فقط قبلی و رفتن به خانه.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                LinkText("قبلی") { moved = true; step -= 1 }
                // Calls onFinish directly, with no save through wizardScreenSaveAndGo.
                LinkText("رفتن به خانه") { onFinish() }
            }
        }

        // ── لینک‌های ناوبری ──
        Spacer(Modifier.height(8.dp))
        if (!loading) {
            Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Receives the current step along with scope, onFinish and credentials.
                LinkText("رد کردن راه‌اندازی") { cancelSetup(scope, onFinish, shopId, token, step) }
            }
            Spacer(Modifier.height(8.dp))
        }
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The guidebook link stays visible even while loading, unlike the cancel link above.
            LinkText("\u06a9\u062a\u0627\u0628\u0686\u0647\u0654 \u0631\u0627\u0647\u0646\u0645\u0627") { onGuidebook() }
        }
    }
}
