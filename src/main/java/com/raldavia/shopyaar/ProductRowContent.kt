/*
 * Renders one product as a name row with a delete link, then a detail line of price and stock.
 * Deleting mutates the shared SnapshotStateList, so composables reading that list update.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ProductRowContent(product: WizardProduct, index: Int, products: SnapshotStateList<WizardProduct>) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the name the leftover width, which keeps the link visible; long names are
        // cut to one ellipsized line.
        Text(text = product.name, modifier = Modifier.weight(1f).padding(end = 8.dp), overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        LinkText("حذف") { products.removeAt(index) }
    }
    // Blank fields are dropped before joining: price "50" with a blank qty gives only the price
    // part, with no separator.
    val details = listOfNotNull(
        product.price.takeIf { it.isNotBlank() }?.let { "${faNum(it)} افغانی" },
        product.qty.takeIf { it.isNotBlank() }?.let { "موجود: ${faNum(it)}" },
    ).joinToString(" • ")
    Text(details, style = MaterialTheme.typography.bodySmall)
}
