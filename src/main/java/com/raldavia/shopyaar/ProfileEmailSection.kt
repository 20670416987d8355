/*
 * Renders a two-step e-mail change form whose step is chosen by emailCodeSent: first the user
 * enters a new address and requestCode is asked to send a code, then the code is entered and
 * handed to confirmCode. All state lives in MutableState holders passed in by the caller, so this
 * class only reads and writes them and recomposition reflects every change. Busy flags come back
 * through callbacks from requestCode and confirmCode, and messages go to note.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

// Content of the profile screen's card for changing the account e-mail via a confirmation code.
internal class EmailSection(
    private val scope: CoroutineScope,
    private val shopId: String,
    private val token: String,
    private val newEmail: MutableState<String>,
    private val emailCodeSent: MutableState<Boolean>,
    private val sendingEmailCode: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val emailCode: MutableState<String>,
    private val confirmingEmail: MutableState<Boolean>,
    private val info: MutableState<ProfileInfo>
) {
    /**
     * Called with the caller's ColumnScope, so the elements below are laid out in the caller's
     * column.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("ایمیل را عوض کن", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(8.dp))
        Text(
            "کد به واتس\u200cاپ شماره\u0654 حساب خودت می\u200cآید. ایمیل تازه باید Gmail باشد.",
            color = muted,
            style = MaterialTheme.typography.bodySmall
        )
        Spacer(Modifier.height(12.dp))
        Field(newEmail.value, { newEmail.value = it }, "ایمیل تازه", keyboard = KeyboardType.Email)
        Spacer(Modifier.height(12.dp))

        // False shows the send step and true shows the code step, so setting this flag swaps the
        // form on the next recomposition.
        if (!emailCodeSent.value) {
            PrimaryButton("کد بفرست", sending = sendingEmailCode.value) {
                if (newEmail.value.isBlank()) note.value = "ایمیل تازه را بنویس" else requestCode(
                    scope,
                    note,
                    shopId,
                    token,
                    "email",
                    newEmail.value.trim(),
                    {
                        // requestCode reports its busy state here, which drives the button's
                        // sending indicator.
                        sendingEmailCode.value = it
                    }) {
                    emailCodeSent.value = it
                }
            }
        } else {
            Field(emailCode.value, { emailCode.value = it }, "کد ۶ عددی", keyboard = KeyboardType.Number)
            Spacer(Modifier.height(12.dp))
            PrimaryButton("تایید کن", sending = confirmingEmail.value) {
                // The code is passed as typed, with no trimming or length check here.
                confirmCode(
                    scope,
                    note,
                    shopId,
                    token,
                    info,
                    "email",
                    emailCode.value,
                    {
                        confirmingEmail.value = it
                    }) {
                    // On success the flow resets to the first step with empty fields.
                    emailCodeSent.value = false
                    emailCode.value = ""
                    newEmail.value = ""
                }
            }
            Spacer(Modifier.height(8.dp))
            // Going back keeps newEmail and emailCode, so the user can request a new code for the
            // same address.
            Text(
                "کد تازه بخواه",
                modifier = Modifier.clickable { emailCodeSent.value = false },
                color = primaryStart,
                fontFamily = vazir,
                fontSize = 13.sp
            )
        }
    }
}
