/*
 * Shows a single-line, ellipsized label above the repeatCustomers count from BehaviourData, as
 * ColumnScope content that the caller places inside its own Column, matching the other stat tiles'
 * layout.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

data class RepeatCustomersStat(val behaviour: BehaviourData) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("برگشتی (۷ روز)", style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(fa(behaviour.repeatCustomers), style = MaterialTheme.typography.headlineMedium)
    }
}

/** Second card of the analyzer's customers row. */
@Composable
fun ColumnScope.CustomersDetailContent(data: BehaviourData) = RepeatCustomersStat(data).run { invoke() }
