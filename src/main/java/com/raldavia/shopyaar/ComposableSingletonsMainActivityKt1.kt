/*
 * Wraps App in a stored lambda so it can be passed as theme content.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable

internal
 val ComposableSingletonsMainActivityKt1: @Composable()  () -> Unit = { App() }
