/*
 * Lays out customer and order cards under a section title, and the scores set decides which rows
 * appear. Each row splits its width between two GlassCards with weight 1f, so the two cards always
 * get equal shares. Content is an extension on ColumnScope, so it can only be called from inside a
 * Column scope.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class ScoreCardsContent(
    private val scores: Set<String>,
    private val data: BehaviourData
) {
    @Composable
    fun ColumnScope.Content() {
        Text("مشتری\u200cها و سفارش\u200cها", style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(10.dp))

        // The title and this row are drawn whatever scores holds. Without "customers", the row is
        // still present but empty.
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both cards in this row test "customers", so they appear together or not at all.
            if ("customers" in scores) {
                GlassCard(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp)
                ) { CustomersSummaryContent(data) }
            }
            if ("customers" in scores) {
                GlassCard(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp)
                ) { CustomersDetailContent(data) }
            }
        }

        // The spacer sits inside this check, so no gap is left when the orders row is hidden.
        if ("orders" in scores) {
            Spacer(Modifier.height(12.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                GlassCard(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp)
                ) { OrdersSummaryContent(data) }
                GlassCard(
                    modifier = Modifier.weight(1f),
                    contentPadding = PaddingValues(12.dp)
                ) { OrdersCardContent(data).run { Content() } }
            }
        }
    }
}
