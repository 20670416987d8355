/*
 * Shows a More-screen row whose click only calls the caller's onRestart callback.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable

@Composable
fun MoreScreenRestartItem (onRestart: () -> Unit) {
    MoreRow("راه‌اندازی دوباره", "refresh") { onRestart() }
}
