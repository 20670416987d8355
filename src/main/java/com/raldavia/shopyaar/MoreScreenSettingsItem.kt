/*
 * Shows a More-screen row whose click writes "settings" into the shared subScreen state.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MoreScreenSettingsItem (subScreen: MutableState<String>) {
    MoreRow("تنظیمات", "chevron") { subScreen.value = "settings" }
}
