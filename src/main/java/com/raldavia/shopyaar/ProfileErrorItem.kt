/*
 * Shows the current error in a lazy list item, padded horizontally and followed by a 12dp gap. Its
 * retry action only increments a shared reload counter, which is meant to be watched elsewhere to
 * start loading again.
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

// List item that shows the current error and bumps the reload counter on retry
@Composable
private fun LazyItemScope.ProfileErrorItem(
    errorState: MutableState<String?>,
    reloadState: MutableState<Int>
) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
        ErrorBanner(errorState.value) {
            // Each tap yields a new counter value, such as 0 to 1 and then 2, so repeated retries
            // each register as a change.
            reloadState.value += 1
        }
    }
    Spacer(Modifier.height(12.dp))
}
