/*
 * Shows a More-screen row that calls onLogout and passes one fixed colour twice to MoreRow.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun MoreScreenLogoutItem (onLogout: () -> Unit) {
    MoreRow("خروج از حساب", "logout", Color(0xFFB3261E), Color(0xFFB3261E)) { onLogout() }
}
