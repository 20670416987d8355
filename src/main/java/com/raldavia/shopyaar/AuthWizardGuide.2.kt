/*
 * Shows the sign-in flow as one screen that switches between a welcome card, a registration form
 * and a login form, based on a remembered mode string. Each form checks its input on the main
 * thread and stops at the first failing rule. Only when every check passes does it call submit,
 * which sends a JSON request through Api.post on the IO dispatcher and passes the parsed
 * AuthResult to onDone. The busy and error states are shared by both forms: busy drives the submit
 * button and error feeds ErrorText.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
            ) { Text(message, color = Color(0xFFB3261E), fontSize = 14.sp, fontFamily = vazir, textAlign = TextAlign.Center) }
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
                    val terr = when {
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
                    error = terr
                    if (terr.isBlank()) {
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
