/*
 * Shows a More-screen row that leaves subScreen untouched and just calls onGuidebook.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable

@Composable
fun MoreScreenGuidebookItem (onGuidebook: () -> Unit) {
    MoreRow("کتابچهٔ راهنما", "help") { onGuidebook() }
}
