/*
 * Renders an orders tile for one BehaviourData, showing a one-line caption above the orders7d
 * value in a large headline style.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow

class OrdersCardContent(
    private val data: BehaviourData
) {
    @Composable
    fun ColumnScope.Content() {
        // The caption is capped at one line with an ellipsis, so it never wraps when the card is
        // narrow.
        Text(
            "سفارش ۷ روز",
            style = MaterialTheme.typography.bodySmall,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        Text(
            fa(data.orders7d),
            style = MaterialTheme.typography.headlineMedium,
        )
    }
}
