/*
 * Collects the current password, a new one and its confirmation, then asks savePassword to apply
 * the change. All three fields are masked with isPassword and write into caller-owned states. The
 * button passes those states, the note state for messages and the savingPass flag to savePassword,
 * running it on the supplied scope.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

@Composable
fun ColumnScope.ProfilePasswordColumn(
    scope: CoroutineScope,
    shopId: String,
    token: String,
    curPass: MutableState<String>,
    newPass: MutableState<String>,
    confirmPass: MutableState<String>,
    savingPass: MutableState<Boolean>,
    note: MutableState<String>,
) {
    Text("رمز را عوض کن", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    Field(curPass.value, { curPass.value = it }, "رمز فعلی", isPassword = true)
    Spacer(Modifier.height(12.dp))
    // This composable does not check the new password's length or whether it matches the
    // confirmation. The raw values of newPass and confirmPass reach savePassword unchanged.
    Field(newPass.value, { newPass.value = it }, "رمز تازه (حداقل ۶ حرف)", isPassword = true)
    Spacer(Modifier.height(12.dp))
    Field(confirmPass.value, { confirmPass.value = it }, "تکرار رمز تازه", isPassword = true)
    Spacer(Modifier.height(12.dp))
    // loading follows savingPass, the same state that savePassword receives, so the button's look
    // follows that flag.
    PrimaryButton(
        text = "رمز را عوض کن",
        loading = savingPass.value,
        onClick = { savePassword(scope, curPass, newPass, note, confirmPass, savingPass, shopId, token) },
    )
}
