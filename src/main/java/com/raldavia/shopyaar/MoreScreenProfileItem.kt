/*
 * Shows a More-screen row whose click sets subScreen to "profile", switching the selected
 * sub-screen key.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MoreScreenProfileItem (subScreen: MutableState<String>) {
    MoreRow("پروفایل", "person") { subScreen.value = "profile" }
}
