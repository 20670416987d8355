/*
 * Shows the current settings error in a padded ErrorBanner, followed by a 12dp gap. The banner's
 * action writes to a shared counter, so whatever observes that counter reacts to the change.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SettingsErrorItem(error: MutableState<String>, reload: MutableState<Int>) {
    Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
        // error.value is read during composition, so a new message recomposes the banner.
        ErrorBanner(
            error.value,
            remember { {
                // bumping the reload counter triggers a new fetch
                reload.value = reload.value + 1
            } }
        )
    }
    Spacer(Modifier.height(12.dp))
}
