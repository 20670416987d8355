/*
 * Shows a More-screen row whose click writes "subscription" into the shared subScreen state.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun MoreScreenSubscriptionItem (subScreen: MutableState<String>) {
    MoreRow("اشتراک", "chevron") { subScreen.value = "subscription" }
}
