/*
 * Renders App inside ShopYaarTheme by handing it the shared App lambda as content.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable

internal val ThemedAppContent: @Composable () -> Unit = {
    ShopYaarTheme(AppContent) }
