/*
 * Shows a More-screen row that calls onLogout and passes the danger colour twice to MoreRow.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable

@Composable
fun MoreScreenLogoutItem (onLogout: () -> Unit) {
    MoreRow("خروج از حساب", "logout", danger, danger) { onLogout() }
}
