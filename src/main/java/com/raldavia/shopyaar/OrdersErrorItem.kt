/*
 * Shows an error banner inside a lazy list item, and its retry increments the shared reload
 * counter instead of reloading directly.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class OrdersErrorItem(
    private val error: MutableState<String>,
    private val reload: MutableState<Int>,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Box(Modifier.padding(horizontal = 16.dp)) {
            // Each tap gives reload a new value, even after repeated failures.
            ErrorBanner(error.value) { reload.value++ }
        }
    }
}
