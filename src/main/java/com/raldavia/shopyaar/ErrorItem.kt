/*
 * Shows the current error text as a banner inside a lazy list item, with a retry action that
 * increments a shared counter. Both values are MutableState objects owned by the caller, so
 * reading error.value recomposes the item when the message changes, and any code reading reload
 * sees each new count.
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

class ErrorItem(
    private val error: MutableState<String>,
    private val reload: MutableState<Int>,
) {
    @Composable
    fun LazyItemScope.ErrorItem() {
        Box(
            modifier = Modifier.padding(horizontal = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Retrying bumps the reload counter so the list is fetched again
            ErrorBanner(error.value) {
                reload.value++
            }
        }
        // The fixed 12dp gap separates the banner from whatever item comes next in the list.
        Spacer(Modifier.height(12.dp))
    }

}
