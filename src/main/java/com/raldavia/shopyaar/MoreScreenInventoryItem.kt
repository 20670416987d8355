/*
 * Shows a More-screen row whose click writes "inventory" into the shared subScreen state.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MoreScreenInventoryItem (subScreen: MutableState<String>) {
    MoreRow("انبار", "box") { subScreen.value = "inventory" }
}
