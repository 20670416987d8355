/*
 * Shows the behaviour data's summary text, styled as bodyMedium, inside a column scope.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class AnalyzerSummaryCard(private val data: BehaviourData) {
    @Composable
    fun ColumnScope.Content() {
        Text(data.summaryText, style = MaterialTheme.typography.bodyMedium)
    }
}
