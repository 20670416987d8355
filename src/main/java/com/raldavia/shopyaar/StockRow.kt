/*
 * Lays out one inventory row: name, price and a low-stock warning on the left, then minus and plus
 * buttons around the quantity. The buttons do not change the item themselves; they pass the shared
 * items state, the item's id and a new quantity to setQty, so the list owner applies the change.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class StockRow(
    private val stock: StockItem,
    private val items: MutableState<List<StockItem>>
) {
    @Composable
    fun ColumnScope.StockRow() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f gives this column all width left after the spacer, both buttons and the
            // 44dp count, keeping the controls pinned to the right.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Long names are cut to one line with an ellipsis so every row keeps the same
                // height.
                Text(
                    text = stock.name,
                    style = MaterialTheme.typography.titleMedium,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // A price of zero or below shows the fallback label instead of an amount; 150
                // shows the fa() form of 150 followed by the currency word.
                Text(
                    if (stock.price > 0) "${stock.price.fa()} افغانی" else "قیمت ندارد",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Low-stock warning
                if (stock.qty <= 5) {
                    // The warning appears at a quantity of 5 or lower, so 5 shows it and 6 does
                    // not.
                    Spacer(Modifier.height(4.dp)); Text(
                        "موجودی کم است",
                        color = danger,
                        fontSize = 12.sp,
                        fontFamily = Vazir
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            StepButton("-") {
                // The new value comes from this row's stock.qty, so 3 becomes 2; any limits are
                // left to setQty.
                setQty(items, stock.id, stock.qty - 1)
            }
            // The fixed width keeps both buttons in place as the number of digits changes.
            Text(
                stock.qty.fa(),
                modifier = Modifier.width(44.dp),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.titleMedium
            )
            StepButton("+") {
                setQty(items, stock.id, stock.qty + 1)
            }
        }

    }
}

/** One stock card's content: the row above for item, changing the shared items through setQty. */
@Composable
fun ColumnScope.StockItemCard(item: StockItem, items: MutableState<List<StockItem>>) =
    with(StockRow(item, items)) { StockRow() }
