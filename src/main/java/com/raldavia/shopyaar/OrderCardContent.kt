/*
 * Draws one order's card body inside a Column: a header row with the customer and an optional
 * status pill, then a summary line and the item text. Every value comes from the single OrderItem,
 * and each optional part is skipped when its text is blank.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class OrderCardContent(private val ord: OrderItem) {
    @Composable
    operator fun ColumnScope.invoke() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the name only the width left after the spacer and pill, so a long
            // name ellipsizes and never pushes the pill out. A blank name falls back to a fixed
            // label.
            Text(
                ord.customer.ifBlank { "مشتری" },
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(8.dp))
            // The pill is shown only for a non-blank status, and widthIn caps it at 150dp.
            if (ord.statusLabel.isNotBlank()) {
                Box(
                    modifier = Modifier
                        .clip(pillShape)
                        .background(iconTile)
                        .padding(horizontal = 10.dp, vertical = 2.dp),
                ) {
                    Text(
                        ord.statusLabel,
                        color = primaryStart,
                        fontFamily = Vazir,
                        fontSize = 12.sp,
                        modifier = Modifier.widthIn(max = 150.dp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // The parts are the order number, the status and the first 16 characters of date with T
        // replaced by a space, so YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM before faNum. Blank
        // parts are dropped before joining, so no empty segment appears between separators.
        val sub = listOf(ord.orderNo, ord.statusLabel, faNum(ord.date.take(16).replace("T", " ")))
            .filter { it.isNotBlank() }
            .joinToString(" • ")
        if (sub.isNotBlank()) {
            Text(text = sub, style = MaterialTheme.typography.bodySmall)
        }
        // The item text is capped at two lines.
        if (ord.itemsText.isNotBlank()) {
            Text(
                ord.itemsText,
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
