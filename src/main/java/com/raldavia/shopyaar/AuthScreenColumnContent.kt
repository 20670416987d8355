/*
 * Renders the login form inside a column: phone and password fields bound to caller-owned state,
 * an error line, a submit button and two links. Submitting passes a blocking request lambda to
 * submitAuth, which runs it off the main thread and toggles the busy and error state. The register
 * link switches mode, and the other link launches an external view intent, reporting any failure
 * through the error state.
 */
package com.raldavia.shopyaar

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
fun ColumnScope.AuthScreenColumnContent(
    loginPhone: MutableState<String>,
    loginPassword: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
    mode: MutableState<String>,
    scope: CoroutineScope,
    ctx: Context,
    onDone: (AuthResult) -> Unit
) {
    Text("ورود", style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(14.dp))
    Field(loginPhone.value, { loginPhone.value = it }, "شماره تلفن", keyboard = KeyboardType.Phone)
    Spacer(Modifier.height(12.dp))
    Field(
        loginPassword.value,
        { loginPassword.value = it },
        "رمز عبور",
        password = true
    )
    ErrorText(error.value)
    Spacer(Modifier.height(18.dp))
    // Submit stays disabled until both fields hold non-whitespace text, so a phone of only spaces
    // keeps it off.
    val canSubmit = loginPhone.value.isNotBlank() && loginPassword.value.isNotBlank()
    // The lambda is only defined here and runs later on the IO dispatcher, reading the field
    // values at that moment. The phone is trimmed, passed through latinDigits, then stripped of
    // spaces and hyphens, so "0912 345-67" is sent as "091234567"; the password is sent as typed.
    val login = {
        val body = JSONObject().put("phone", latinDigits(loginPhone.value.trim()).replace(" ", "").replace("-", "")).put("password", loginPassword.value)
        parseShopFlags(Api.post("/login", null, body))
    }
    PrimaryButton("ورود", enabled = canSubmit, busy = busy.value, onClick = {
        // The cleaned phone must be all digits and at least seven long; otherwise nothing is sent.
        val p = latinDigits(loginPhone.value.trim()).replace(" ", "").replace("-", "")
        if (p.length < 7 || !p.all { it.isDigit() }) error.value = "شماره تلفن درست نیست"
        else submitAuth(scope, busy, error, onDone, login)
    })
    Spacer(Modifier.height(6.dp))
    // Clearing the error before changing mode keeps a stale message from carrying over.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { LinkText("ثبت‌نام نکرده‌ام") { error.value = ""; mode.value = "register" } }
    Spacer(Modifier.height(6.dp))
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        LinkText("رمز عبورت یادت رفت؟") {
            // startActivity throws when no app handles the intent; the catch shows an error
            // instead of crashing.
            try {
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/15550100000")))
            } catch (exc: Exception) {
                error.value = "واتس‌اپ باز نشد"
            }
        }
    }
}
