/*
 * Shows a single-line, ellipsized label above the ordersToday count from BehaviourData, as
 * ColumnScope content that the caller places inside its own Column, matching the other stat tiles'
 * layout.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

data class OrdersTodayStat(val behaviour: BehaviourData) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text("سفارش امروز", style = MaterialTheme.typography.bodySmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(fa(behaviour.ordersToday), style = MaterialTheme.typography.headlineMedium)
    }
}

/** First card of the analyzer's orders row, beside OrdersCardContent. */
@Composable
fun ColumnScope.OrdersSummaryContent(data: BehaviourData) = OrdersTodayStat(data).run { invoke() }
