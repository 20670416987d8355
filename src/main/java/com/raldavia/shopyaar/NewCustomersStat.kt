/*
 * Shows a single-line, ellipsized label above the newCustomers count from BehaviourData, as
 * ColumnScope content that the caller places inside its own Column, typically beside the other
 * stat tiles.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

data class NewCustomersStat(val behaviour: BehaviourData) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("تازه (۷ روز)", style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(fa(behaviour.newCustomers), style = MaterialTheme.typography.headlineMedium)
    }
}

/** First card of the analyzer's customers row. */
@Composable
fun ColumnScope.CustomersSummaryContent(data: BehaviourData) = NewCustomersStat(data).run { invoke() }
