/*
 * Lets the user edit the shop name and owner name and save them. Both fields write straight into
 * state objects owned by the caller. The button passes those same states, along with shopId, token
 * and info, to saveName and runs it on the given scope.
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
fun ColumnScope.ProfileEditNameColumn(
    scope: CoroutineScope,
    shopId: String,
    token: String,
    editName: MutableState<String>,
    editOwner: MutableState<String>,
    savingName: MutableState<Boolean>,
    note: MutableState<String>,
    info: MutableState<ProfileInfo>,
) {
    Text("نام را عوض کن", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    Field(editName.value, { editName.value = it }, "نام دکان")
    Spacer(Modifier.height(12.dp))
    Field(editOwner.value, { editOwner.value = it }, "نام صاحب دکان")
    Spacer(Modifier.height(12.dp))
    // Nothing here checks the fields. saveName reads the values through the state objects, so it
    // sees whatever was typed before the tap, and savingName drives the button's loading flag.
    PrimaryButton(
        text = "ذخیره کن",
        loading = savingName.value,
        onClick = { saveName(scope, editName, editOwner, note, savingName, shopId, token, info) },
    )
}
