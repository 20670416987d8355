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

// Card content for changing the account's login phone number with a one-time code.
internal class PhoneSection(
    private val scope: CoroutineScope,
    private val shopId: String,
    private val token: String,
    private val newPhoneState: MutableState<String>,
    private val phoneCodeSentState: MutableState<Boolean>,
    private val sendingPhoneCodeState: MutableState<Boolean>,
    private val noteState: MutableState<String>,
    private val phoneCodeState: MutableState<String>,
    private val confirmingPhoneState: MutableState<Boolean>,
    private val infoState: MutableState<ProfileInfo>,
) {
    /**
     * Draws the send step or the confirm step into the caller's column. All input, loading and
     * step flags live in the MutableState fields it is given, so writes from the callbacks below
     * trigger recomposition and survive between calls.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            text = "شمارهٔ حساب را عوض کن",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "شمارهٔ واتس‌اپ وصل‌شده عوض نمی‌شود. فقط شماره‌ای که با آن وارد می‌شوی — و خبر سفارش‌های تازه به آن می‌آید — عوض می‌شود. بعد از عوض شدن، با شمارهٔ تازه وارد شو.",
            color = muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Writes each edit straight to newPhoneState with no filtering. Cleanup happens only when
        // the code request is sent.
        Field(
            value = newPhoneState.value,
            onValueChange = { value ->
                newPhoneState.value = value
            },
            label = "شمارهٔ تازه (مثل 0700123456)",
            keyboardType = KeyboardType.Phone,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // phoneCodeSentState picks the step. While it is false, only the send button shows. Once
        // requestCode sets it to true through its second setter, the code field and confirm button
        // replace it.
        if (!phoneCodeSentState.value) {
            PrimaryButton(
                text = "کد بفرست",
                loading = sendingPhoneCodeState.value,
                onClick = {
                    if (newPhoneState.value.isBlank()) {
                        // Blank or whitespace-only input, such as "  ", leaves a note for the user
                        // and makes no request.
                        noteState.value = "شمارهٔ تازه را بنویس"
                    } else {
                        // The number is trimmed, then passed through latinDigits before it is sent
                        // under the kind "phone". The two lambdas let requestCode flip the loading
                        // flag and the step flag without holding the state objects.
                        requestCode(
                            scope,
                            noteState,
                            shopId,
                            token,
                            "phone",
                            latinDigits(newPhoneState.value.trim()),
                            { sendingPhoneCodeState.value = it },
                            { phoneCodeSentState.value = it },
                        )
                    }
                },
            )
        } else {
            // Shown only in the confirm step. Its value is kept in phoneCodeState until the
            // confirm callback clears it.
            Field(
                value = phoneCodeState.value,
                onValueChange = { value ->
                    phoneCodeState.value = value
                },
                label = "کد ۶ عددی",
                keyboardType = KeyboardType.Number,
            )
            Spacer(modifier = Modifier.height(12.dp))
            // confirmCode receives infoState, so it can change the shown profile, along with the
            // code exactly as typed. The first lambda drives the button's loading flag, and the
            // trailing lambda resets the form.
            PrimaryButton(
                text = "تایید کن",
                loading = confirmingPhoneState.value,
                onClick = {
                    confirmCode(
                        scope,
                        noteState,
                        shopId,
                        token,
                        infoState,
                        "phone",
                        phoneCodeState.value,
                        { confirmingPhoneState.value = it },
                    ) {
                        // Going back to the send step and clearing both inputs leaves the card
                        // ready for another change.
                        phoneCodeSentState.value = false
                        phoneCodeState.value = ""
                        newPhoneState.value = ""
                    }
                },
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "کد تازه بخواه",
                fontFamily = vazir,
                fontSize = 13.sp,
                color = primaryStart,
                modifier = Modifier.clickable {
                    // Only returns to the send step. The typed number and any entered code stay in
                    // their states, so pressing send again reuses that number.
                    phoneCodeSentState.value = false
                },
            )
        }
    }
}
