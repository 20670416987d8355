/*
 * Shows the current error message in a padded banner as a lazy list item, followed by vertical
 * spacing. Retrying writes to the shared reload state.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AnalyzerErrorItem(
    private val errorState: MutableState<String>,
    private val reloadState: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() {
        Box(modifier = Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            // Retry only increments the shared reloadState counter, for example from 0 to 1. The
            // banner reads errorState but never clears it.
            ErrorBanner(errorState.value, onRetry = { reloadState.value++ })
        }
        Spacer(Modifier.height(12.dp))
    }
}
