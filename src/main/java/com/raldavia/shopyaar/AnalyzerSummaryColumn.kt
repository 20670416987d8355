/*
 * Renders the unanswered-conversations section of a summary from one BehaviourData snapshot. It is
 * a ColumnScope extension, so the caller supplies the enclosing Column and its layout. A header
 * row shows the count, then either a centered empty-state line or one entry per unanswered item
 * plus a button that runs onOpenChats. Nothing is kept between compositions, so the output depends
 * only on behaviour.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

data class AnalyzerSummaryColumn(
    val behaviour: BehaviourData,
    private val onOpenChats: () -> Unit
) {
    @Composable
    operator fun ColumnScope.invoke()  {
        val b = behaviour
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("بی‌جواب", style = MaterialTheme.typography.titleMedium)
            // The count gets the danger colour only when unansweredCount is above zero;
            // otherwise it uses ink.
            Text(
                fa(b.unansweredCount),
                style = MaterialTheme.typography.headlineMedium,
                color = if (b.unansweredCount > 0) danger else ink
            )
        }
        Spacer(Modifier.height(10.dp))
        // The header count and this list are read from separate fields of b.
        if (b.unanswered.isEmpty()) {
            Text("۰ — کسی منتظر جواب نیست", style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
        } else {
            for (c in b.unanswered) {
                Column(
                    Modifier.fillMaxWidth().padding(vertical = 6.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // A blank name falls back to the waId passed through faNum.
                    Text(c.name.ifBlank { faNum(c.waId) }, style = MaterialTheme.typography.bodyMedium)
                    if (c.lastText.isNotBlank())
                        Text(c.lastText, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    if (c.lastContact.isNotBlank())
                        // The first 16 characters are kept and T is replaced by a space, so
                        // yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm.
                        Text(faNum(c.lastContact.take(16).replace("T", " ")), style = MaterialTheme.typography.bodySmall)
                }
            }
            Spacer(Modifier.height(8.dp))
            // The button appears only when there is at least one unanswered entry.
            PrimaryButton("رفتن به گفتگوها") { onOpenChats() }
        }
    }
}
