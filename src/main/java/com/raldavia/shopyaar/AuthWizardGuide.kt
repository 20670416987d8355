/*
 * Parses the shop part of an auth response into an AuthResult and provides small Compose pieces
 * for the auth screens: a logo, a secondary pill button, a link and an error line. The composables
 * take their colors, shape and font from values defined elsewhere, such as pillShape, glassStrong,
 * primaryStart and vazir.
 */
package com.raldavia.shopyaar

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fixed, read-only list of ten shop type labels.
 */
val ShopTypes = listOf(
    "\u062e\u0648\u0631\u0627\u06a9\u0647\u200c\u0641\u0631\u0648\u0634\u06cc",
    "\u0644\u0628\u0627\u0633",
    "\u0645\u0648\u0628\u0627\u06cc\u0644 \u0648 \u0644\u0648\u0627\u0632\u0645",
    "\u062f\u0648\u0627\u062e\u0627\u0646\u0647",
    "\u0631\u0633\u062a\u0648\u0631\u0627\u0646\u062a",
    "\u0644\u0648\u0627\u0632\u0645 \u062e\u0627\u0646\u0647",
    "\u0632\u06cc\u0648\u0631\u0627\u062a",
    "\u06a9\u062a\u0627\u0628\u200c\u0641\u0631\u0648\u0634\u06cc",
    "\u062e\u062f\u0645\u0627\u062a",
    "\u062f\u06cc\u06af\u0631"
)

// Reads the shop state from an auth response; values in the nested "shop" object win over top-level ones.
fun parseShopFlags(o: JSONObject): AuthResult {
    val shop = o.optJSONObject("shop")
    // A blank or missing shop status falls back to the top-level status, and an empty string if
    // both are missing.
    val status = shop?.optString("status").orEmpty().ifBlank { o.optString("status") }
    // Explicit flags beat status: "active" gives true, "pending" or "inactive" give false, and any
    // other status leaves activation null.
    val activated = shop?.boolOrNull("activated")
        ?: o.boolOrNull("activated")
        ?: when (status) {
            "active" -> true
            "pending", "inactive" -> false
            else -> null
        }
    // Unlike the other fields, a top-level pricing object is preferred over the one inside shop.
    val pricing = o.optJSONObject("pricing") ?: shop?.optJSONObject("pricing")
    // A setup_step of -1 marks it missing: shop.setup_step 3 gives 3, while an absent or negative
    // one falls back to the top-level value or 0. The first price defaults to 125.
    return AuthResult(
        o.optString("shop_id").ifBlank { shop?.optString("id") ?: "" },
        o.optString("token"),
        shop?.boolOrNull("setup_done") ?: o.boolOrNull("setup_done"),
        shop?.optInt("setup_step", -1)?.takeIf { it >= 0 } ?: o.optInt("setup_step", 0),
        activated,
        pricing?.optLong("first", 125L) ?: 125L
    )
}

/**
 * Absent keys and JSON null both give null, so callers can chain ?: fallbacks instead of getting
 * false.
 */
private fun JSONObject.boolOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null

@Composable
fun LogoMark(size: Dp = 92.dp) {
    Image(
        painter = painterResource(R.drawable.logo_mark),
        contentDescription = "شاپ‌یار",
        modifier = Modifier.size(size)
    )
}

@Composable
fun SecondaryPill(text: String, loading: Boolean = false, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    // The same interaction source drives both the press scale and clickable, so the scale follows
    // presses; indication = null turns off the default ripple.
    val scale = pressScale(source, 0.98f)
    Box(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).graphicsLayer { scaleX = scale; scaleY = scale }.clip(pillShape)
            .background(glassStrong).border(1.dp, glassBorderLight, pillShape)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = !loading,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // While loading, a spinner replaces the label and clicks are disabled, so repeated taps
        // cannot call onClick again.
        if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = primaryStart, strokeWidth = 3.dp)
        else Text(
            text,
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = primaryStart,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = vazir,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )
    }
}

@Composable
fun LinkText(text: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the press feedback inside the pill shape.
    Text(
        text,
        Modifier.clip(pillShape).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        color = primaryStart,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = vazir
    )
}

@Composable
fun ErrorText(text: String) {
    // A blank message draws nothing, not even the 12 dp spacer.
    if (text.isBlank()) return
    Spacer(Modifier.height(12.dp))
    Text(
        text,
        Modifier.fillMaxWidth(),
        color = danger,
        fontSize = 14.sp,
        fontFamily = vazir,
        textAlign = TextAlign.Center
    )
}

/*
 * Shows the sign-in flow as one screen that switches between a welcome card, a registration form
 * and a login form, based on a remembered mode string. Each form checks its input on the main
 * thread and stops at the first failing rule. Only when every check passes does it call submit,
 * which sends a JSON request through Api.post on the IO dispatcher and passes the parsed
 * AuthResult to onDone. The busy and error states are shared by both forms: busy drives the submit
 * button and error feeds ErrorText.
 */

@Composable
fun AuthScreen(onGuidebook: () -> Unit, message: String = "", onDone: (AuthResult) -> Unit) {
    val ctx = LocalContext.current
    // Holds "welcome", "register" or "login". Any other value falls to the empty else branch and
    // shows no card. All field states are remembered beside it, so typed values survive switching
    // between cards.
    val modeState = remember { mutableStateOf("welcome") }
    var mode by modeState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val errorState = remember { mutableStateOf("") }
    var error by errorState
    val scope = rememberCoroutineScope()
    var shopName by remember { mutableStateOf("") }
    var ownerName by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var password2 by remember { mutableStateOf("") }
    var shopType by remember { mutableStateOf("") }
    // Login keeps its own phone and password states, separate from the registration ones, so
    // typing in one form never fills the other.
    val loginPhone = remember { mutableStateOf("") }
    val loginPassword = remember { mutableStateOf("") }

    // Runs the request off the main thread, then hands the result to onDone or shows the error.
    fun submit(block: () -> AuthResult) {
        busy = true
        scope.launch {
            try {
                val result = withContext(Dispatchers.IO) { block() }
                onDone(result)
            } catch (e: Exception) {
                error = e.message ?: ""
            } finally {
                busy = false
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 22.dp, vertical = 36.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LogoMark()
        Spacer(Modifier.height(16.dp))
        Text(
            "شاپ\u200cیار",
            fontSize = 32.sp,
            style = MaterialTheme.typography.headlineLarge
        )
        Text(
            "دستیار واتساپ دکان شما",
            style = MaterialTheme.typography.bodySmall
        )
        // The banner from the caller appears only for a non-blank message, above whichever card is
        // showing.
        if (message.isNotBlank()) {
            Spacer(Modifier.height(14.dp))
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFFFDE8E8)).padding(12.dp),
                contentAlignment = Alignment.Center
            ) { Text(message, color = danger, fontSize = 14.sp, fontFamily = vazir, textAlign = TextAlign.Center) }
        }
        Spacer(Modifier.height(26.dp))

        when (mode) {
            "welcome" -> GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "خوش آمدید",
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    "با یک ساعت و بدون کارت بانکی، شاپ‌یار دستیار واتساپ دکان شما می‌شود — جواب مشتری را در حداء و بدون خسته شدن می‌دهد.",
                    style = MaterialTheme.typography.bodySmall
                )
                Spacer(Modifier.height(8.dp))
                // A 1 dp divider in white at 10% alpha.
                Box(Modifier.height(1.dp).fillMaxWidth().background(rgba(0xFFFFFFFF, 0.10f)))
                Spacer(Modifier.height(8.dp))
                FeatureRow("✦", "پاسخ استاندارد برای مشتری‌های تکراری")
                FeatureRow("✦", "پیگیری هوشمند با مشتری خاموش")
                FeatureRow("✦", "موجودی را دلنما تنظیم می‌کند")
                FeatureRow("✦", "گزارش روزانه در واتساپ")
                Spacer(Modifier.height(14.dp))
                // busy is passed as false here, so this button never shows the request state,
                // since the welcome card sends no request.
                PrimaryButton("شروع با ثبت‌نام", error = false, ghost = false, busy = false) {
                    // Clears any leftover error before switching, so a message from another card
                    // does not carry over.
                    error = ""; mode = "register"
                }
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    LinkText("قبلاً حساب دارم — ورود") { error = ""; mode = "login" }
                }
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    LinkText("کتابچهٔ راهنما") { onGuidebook() }
                }
            }

            "register" -> GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    "ثبت\u200cنام دکان",
                    style = MaterialTheme.typography.titleLarge
                )
                Spacer(Modifier.height(14.dp))
                Field(shopName, { shopName = it }, "نام دکان")
                Spacer(Modifier.height(12.dp))
                Field(ownerName, { ownerName = it }, "نام صاحب دکان")
                Spacer(Modifier.height(12.dp))
                Field(phone, { phone = it }, "شماره تلفن", keyboard = KeyboardType.Phone)
                Spacer(Modifier.height(12.dp))
                Field(email, { email = it }, "ایمیل (فقط gmail)", keyboard = KeyboardType.Email)
                Spacer(Modifier.height(12.dp))
                Field(password, { password = it }, "رمز عبور", secret = true)
                Spacer(Modifier.height(12.dp))
                Field(password2, { password2 = it }, "تکرار رمز عبور", secret = true)
                Spacer(Modifier.height(16.dp))
                Text("نوع دکان", style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(8.dp))
                TypeChips(shopType) { shopType = it }
                ErrorText(error)
                Spacer(Modifier.height(18.dp))
                PrimaryButton("ثبت\u200cنام کن", busy = busy) {
                    // The phone is passed through latinDigits, then spaces and hyphens are
                    // removed. For example, "0799-123 45" becomes "079912345", which has nine
                    // digits. Registration only counts digits, so other characters may remain.
                    val p = latinDigits(phone.trim()).replace(" ", "").replace("-", "")
                    val e = email.trim().lowercase()
                    // Order matters because only the first failing rule is reported.
                    val fieldError = when {
                        shopName.isBlank() -> "نام دکان را بنویس"
                        ownerName.isBlank() -> "نام صاحب دکان را بنویس"
                        p.count { it.isDigit() } < 7 -> "شماره تلفن درست نیست"
                        !e.endsWith("@gmail.com") || e.length <= 10 -> "ایمیل باید gmail باشد"
                        // The password is checked and sent untrimmed, so spaces count toward the
                        // six characters and must match the repeat exactly.
                        password.length < 6 -> "رمز عبور کم از کم ۶ حرف باشد"
                        password != password2 -> "رمز عبور و تکرارش یکی نیست"
                        shopType.isBlank() -> "نوع دکان را انتخاب کن"
                        else -> ""
                    }
                    // Always assigned, so a valid submit clears the previous message.
                    error = fieldError
                    if (fieldError.isBlank()) {
                        // The lambda captures p and e as computed at click time. Names are trimmed
                        // when they are put into the JSON.
                        submit {
                            val j = JSONObject()
                                .put("shop_name", shopName.trim())
                                .put("owner_name", ownerName.trim())
                                .put("phone", p)
                                .put("email", e)
                                .put("password", password)
                                .put("shop_type", shopType)
                            // The second argument to Api.post is null here. The result goes
                            // through parseShopFlags, and the AuthResult it returns is handed to
                            // onDone.
                            parseShopFlags(Api.post("/register", null, j))
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    LinkText("حساب دارم — ورود") { error = ""; mode = "login" }
                }
            }

            // The login card is AuthScreenColumnContent, which also carries the forgot-password link.
            "login" -> GlassCard(modifier = Modifier.fillMaxWidth()) {
                AuthScreenColumnContent(loginPhone, loginPassword, errorState, busyState, modeState, scope, ctx, onDone)
            }

            else -> {}
        }

        // The welcome card has its own guidebook link, so this one is added only under the
        // register and login cards.
        if (mode != "welcome") {
            Spacer(Modifier.height(10.dp))
            LinkText("کتابچهٔ راهنما") { onGuidebook() }
        }
    }
}

/*
 * Runs an auth request for the auth screen and draws the shop-type picker. authScreenSubmit marks
 * the busy flag and clears the error, then launches on the caller's scope. It runs op on the IO
 * dispatcher and either passes a complete result to onDone or writes an error message and clears
 * busy. The caller owns both MutableState holders, so the screen recomposes when they change.
 * TypeChips keeps no state of its own: the caller holds the selection and updates it through
 * onSelect.
 */

// State readers and writers for the auth screen, the submit routine that runs
// an auth call, and the row of shop-type chips.

private fun authFlag(state: MutableState<Boolean>) = state.value
private fun setAuthFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun authText(state: MutableState<String>) = state.value

/**
 * Only the failure paths reset busy. After a successful onDone the flag stays true, so the caller
 * decides what the screen shows next.
 */
private fun authScreenSubmit(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    onDone: (AuthResult) -> Unit,
    op: () -> AuthResult
) {
    // These are set before the coroutine is launched, so the screen shows busy and drops any stale
    // error at once.
    setAuthFlag(busy, true)
    setAuthText(error, "")
    scope.launch {
        try {
            // The blocking part of op runs off the main thread.
            val result = withContext(Dispatchers.IO) { op() }
            // A result missing either the shop id or the token counts as a failure. For example, a
            // non-blank token with a blank shopId still shows the fixed message and never reaches
            // onDone.
            if (result.shopId.isBlank() || result.token.isBlank()) {
                setAuthText(
                    error,
                    "\u062E\u0637\u0627 \u0634\u062F\u060C \u062F\u0648\u0628\u0627\u0631\u0647 \u06A9\u0648\u0634\u0634 \u06A9\u0646"
                )
                setAuthFlag(busy, false)
            } else {
                onDone(result)
            }
        } catch (e: Api.ApiError) {
            // Server wording first, the generic message only when there is none.
            setAuthText(
                error,
                e.message ?: "\u062E\u0637\u0627 \u0634\u062F\u060C \u062F\u0648\u0628\u0627\u0631\u0647 \u06A9\u0648\u0634\u0634 \u06A9\u0646"
            )
            setAuthFlag(busy, false)
        } catch (e: Exception) {
            // Any other exception, including one thrown by op on the IO thread, gets this
            // different fixed message. Api.ApiError must stay in the earlier clause, or this
            // broader catch would take it.
            setAuthText(error, "\u0627\u0646\u062A\u0631\u0646\u062A \u0646\u06CC\u0633\u062A")
            setAuthFlag(busy, false)
        }
    }
}

// The shop types, shown as a wrapping row of chips; only the selected chip is
// filled.
@Composable
fun TypeChips(selected: String, onSelect: (String) -> Unit) {
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        for (t in ShopTypes) {
            // Chips are matched by string equality, so a selected value that is not in ShopTypes
            // leaves every chip unfilled.
            val active = t == selected
            Box(
                modifier = Modifier
                    .clip(PillShape)
                    .background(if (active) Primary else IconTile)
                    .clickable { onSelect(t) }
                    .padding(horizontal = 14.dp, vertical = 9.dp)
            ) {
                // With maxLines = 1 each chip stays one line tall, and a long name is clipped
                // instead of wrapping inside the pill.
                Text(
                    t, fontFamily = Vazir, fontSize = 14.sp,
                    fontWeight = if (active) FontWeight.Bold else FontWeight.Normal,
                    color = if (active) Color.White else Ink,
                    maxLines = 1
                )
            }
        }
    }
}

/*
 * Renders a multi-step shop setup wizard that walks through WIZARD_TOTAL steps, with a progress
 * bar, the current step's title and content, and Next, Skip, Back and finish controls. All
 * editable values are Compose state held in WizardScreen and passed with setter lambdas to
 * wizardScreenGlassContent, which draws the step body. A one-time LaunchedEffect fills those
 * values from the analytics and shop loaders. Each forward move hands the whole state to
 * wizardScreenSaveAndGo.
 */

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
            val analyticsJson = withContext(Dispatchers.IO) { loadAnalytics(shopId, token) }
            val analytics = parseAnalytics(analyticsJson)
            wPriceFirst = analytics.priceFirst
            wPriceRenew = analytics.priceRenew
            wPlanLabel = analytics.planLabel
            wPlanAgreed = analytics.planAgreed
            wPrepay = analytics.prepay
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
                val shopFlags = parseShopFlags(j)
                if (shopFlags.setupStep in 1 until WIZARD_TOTAL) step = shopFlags.setupStep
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

/*
 * Builds and uploads setup-wizard progress for a shop. wizardSaveAndGo marks the screen busy and
 * chooses a payload. It sends either progress keys alone or the current step's fields built by
 * wizardPayloadFor. It then runs sendSetup on the IO dispatcher inside the caller's scope.
 * Afterwards it clears busy and either calls onFinish or moves the wizard to nextStep.
 */

/**
 * Step decides which fields join the progress keys; a step outside 0 to 5 sends only setup_step
 * and setup_done.
 */
private fun wizardPayloadFor(
done: Boolean,
discounts: SnapshotStateList<String>,
products: SnapshotStateList<WizardProduct>,
context: Context,
shopId: String,
greeting: MutableState<String>,
hoursOff: MutableState<Boolean>,
hoursStart: MutableState<String>,
hoursEnd: MutableState<String>,
instructions: MutableState<String>,
personalizePrefs: MutableState<PersonalizePrefs>,
step: Int,
nextStep: Int,
finish: Boolean
): JSONObject {
val o = JSONObject()
.put("setup_step", nextStep)
.put("setup_done", finish || done)
when (step) {
0 -> o.put("greeting", greeting.value.trim())
1 -> o.put(
"active_hours",
JSONObject()
.put("enabled", !hoursOff.value)
.put("start", latinDigits(hoursStart.value.trim()))
.put("end", latinDigits(hoursEnd.value.trim())),
)
2 -> {
val arr = JSONArray()
// For example "15", "150" and "x" give [15]: values that are not numbers or fall outside 0 to 100
// are dropped.
discounts.mapNotNull { latinDigits(it.trim()).toIntOrNull() }
.filter { it in 0..100 }.forEach { arr.put(it) }
o.put("discount_percents", arr)
}
3 -> {
val arr = JSONArray()
val stockObj = JSONObject()
// Rows with blank names are skipped, and a price or qty that will not parse is sent as 0.
products.filter { it.name.isNotBlank() }.forEach {
val price = latinDigits(it.price.trim()).toLongOrNull() ?: 0L
val qty = latinDigits(it.qty.trim()).toIntOrNull() ?: 0
arr.put(
JSONObject().put("name", it.name.trim())
.put("price", price).put("qty", qty),
)
// Stock is keyed by trimmed name, so for duplicate names stock keeps the last qty while products
// lists every row.
stockObj.put(it.name.trim(), qty)
}
o.put("products", arr).put("stock", stockObj)
}
4 -> o.put("instructions", instructions.value.trim())
5 -> {
// Prefs are stored locally before the upload, so they are kept even if sending fails.
savePersonalizeLocal(context, shopId, personalizePrefs.value)
val settings = personalizePrefs.value.toSettingsJson()
// Settings keys are merged at the top level, so any key named setup_step or setup_done replaces
// the progress values.
settings.keys().forEach { k -> o.put(k, settings.get(k)) }
}
}
return o
}

private fun wizardSaveAndGo(
done: Boolean,
scope: CoroutineScope,
busy: MutableState<Boolean>,
error: MutableState<String>,
step: MutableState<Int>,
discounts: SnapshotStateList<String>,
products: SnapshotStateList<WizardProduct>,
context: Context,
shopId: String,
greeting: MutableState<String>,
hoursOff: MutableState<Boolean>,
hoursStart: MutableState<String>,
hoursEnd: MutableState<String>,
instructions: MutableState<String>,
personalizePrefs: MutableState<PersonalizePrefs>,
onFinish: () -> Unit,
token: String,
moved: MutableState<Boolean>,
nextStep: Int,
full: Boolean,
finish: Boolean = false,
) {
busy.value = true
error.value = ""
// Plain partials save just progress; everything else sends
// this step's fields.
val o = if (full || finish) {
wizardPayloadFor(
done,
discounts,
products,
context,
shopId,
greeting,
hoursOff,
hoursStart,
hoursEnd,
instructions,
personalizePrefs,
step.value,
nextStep,
finish,
)
} else {
JSONObject().put("setup_step", nextStep).put("setup_done", done)
}
scope.launch {
try {
withContext(Dispatchers.IO) {
sendSetup(shopId, token, o)
}
} catch (e: Api.ApiError) {
error.value = (e.message ?: "\u062e\u0637\u0627 \u0634\u062f") + " \u2014 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f"
} catch (e: Exception) {
// Any other failure is treated as a connectivity problem.
error.value = "\u0627\u0646\u062a\u0631\u0646\u062a \u0646\u06cc\u0633\u062a \u2014 \u0630\u062e\u06cc\u0631\u0647 \u0646\u0634\u062f"
}
busy.value = false
// When finishing, an error keeps the user on the current step. Otherwise the step advances even
// after a failed save, and the error text stays set.
if (finish) {
if (error.value.isBlank()) {
onFinish()
}
} else {
moved.value = true
step.value = nextStep
}
}
}

/**
 * A MutableState over a caller's value and setter: it starts at the given value and hands every
 * write to the setter, so the MutableState-based helpers can drive state hoisted as value + setter.
 */
internal class SetterState<T>(initial: T, private val write: (T) -> Unit) : MutableState<T> {
override var value: T = initial
set(v) { field = v; write(v) }
override fun component1(): T = value
override fun component2(): (T) -> Unit = { value = it }
}

/**
 * The value + setter form of wizardSaveAndGo used by WizardScreen. Values the save only reads go in
 * as plain states; loading, error, step and moved write back through their setters.
 */
fun wizardScreenSaveAndGo(
done: Boolean,
scope: CoroutineScope,
setBusy: (Boolean) -> Unit,
setError: (String) -> Unit,
step: Int,
setStep: (Int) -> Unit,
discounts: SnapshotStateList<String>,
products: SnapshotStateList<WizardProduct>,
context: Context,
shopId: String,
greeting: String,
hoursOff: Boolean,
hoursStart: String,
hoursEnd: String,
instructions: String,
personalizePrefs: PersonalizePrefs,
onFinish: () -> Unit,
token: String,
setMoved: (Boolean) -> Unit,
nextStep: Int,
full: Boolean,
finish: Boolean = false,
) = wizardSaveAndGo(
done, scope, SetterState(false, setBusy), SetterState("", setError), SetterState(step, setStep),
discounts, products, context, shopId, mutableStateOf(greeting), mutableStateOf(hoursOff),
mutableStateOf(hoursStart), mutableStateOf(hoursEnd), mutableStateOf(instructions),
mutableStateOf(personalizePrefs), onFinish, token, SetterState(false, setMoved), nextStep, full, finish,
)

/*
 * Runs two UI actions in a coroutine, each setting a shared busy flag while the work runs.
 * requestPayment builds a JSON payment body and sends it off the main thread, then shows a
 * snackbar on success or writes error text. launchWizardAction wraps a caller-supplied action
 * between busy flag writes.
 */

fun requestPayment(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String>,
    showSnack: (String) -> Unit,
    shopId: String,
    token: String,
    kind: String,
    months: Int
) {
    // The busy flag is set and the error cleared before the coroutine starts, so the UI updates at
    // once.
    busy.value = true
    error.value = ""
    scope.launch {
        try {
            val body = JSONObject().put("kind", kind).put("method", "manual")
            // The months key is sent only above one, so months 0 or 1 leave it out.
            if (months > 1) body.put("months", months)
            withContext(Dispatchers.IO) { requestPaymentRequest(shopId, token, body) }
            showSnack("ثبت شد ✓ بعد از تایید فعال می\u200cشود")
        } catch (e: Api.ApiError) {
            // A null ApiError message falls back to the generic retry text.
            error.value = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            error.value = "اینترنت نیست"
        }
        // Runs after success and after both caught failures, so busy is reset on each of these
        // paths.
        busy.value = false
    }
}

internal fun launchWizardAction(
    scope: CoroutineScope,
    action: () -> Unit,
    screenId: String,
    elementId: String,
    busy: MutableState<Boolean>
) {
    scope.launch {
        // Unlike requestPayment, the busy flag is set inside the coroutine, so it becomes true
        // only once the launch runs.
        busy.value = true
        action()
        busy.value = false
    }
}
