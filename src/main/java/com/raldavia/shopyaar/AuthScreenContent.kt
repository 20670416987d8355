/*
 * Lays out the entry choices of an authentication screen inside the caller's column. Two buttons
 * write a mode string into shared state, and a link hands off to a callback.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.AuthScreenContent(
    mode: MutableState<String>,
    error: MutableState<String>,
    onGuidebook: () -> Unit,
) {
    // Both buttons clear error before setting mode, so any message left from earlier is gone once
    // the new mode is observed.
    PrimaryButton(text = "ثبت\u200cنام", onClick = {
        error.value = ""
        mode.value = "register"
    })
    Spacer(Modifier.height(12.dp))
    SecondaryPill(text = "ورود", onClick = {
        error.value = ""
        mode.value = "login"
    })
    Spacer(Modifier.height(6.dp))
    // The full-width Box lets the link sit centered horizontally within the column.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        LinkText(text = "کتابچه\u0654 راهنما", onClick = { onGuidebook() })
    }
}
