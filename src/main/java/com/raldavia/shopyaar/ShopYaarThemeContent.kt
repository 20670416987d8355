/*
 * Wraps a composable lambda in a composable function object whose invoke just runs that lambda.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable

internal class ShopYaarThemeContent(
    private val content: @Composable
    (() -> Unit),
) : @Composable
() -> Unit {
    @Composable
    override fun invoke() {
        content()
    }
}
