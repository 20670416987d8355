/*
 * Wraps App in a stored lambda so it can be passed as theme content.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable

internal
 val AppContent: @Composable () -> Unit = { App() }
