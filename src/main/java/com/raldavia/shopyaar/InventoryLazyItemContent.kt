/*
 * Renders the inventory section inside a lazy list item. It shows an empty-state card, one card
 * per stock item, a save button that calls saveStock, a status note, an add-product form and a
 * refresh pill. All state comes in as MutableState owned by the caller, so StockItemCard,
 * AddStockForm and saveStock share the same items, note and flags.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

@Composable private fun LazyItemScope.InventoryLazyItemContent(
    scope: CoroutineScope, shopId: String, token: String,
    loaded: MutableState<Boolean>, items: MutableState<List<StockItem>>, saving: MutableState<Boolean>,
    note: MutableState<String>, newName: MutableState<String>, newPrice: MutableState<String>,
    newQty: MutableState<String>, adding: MutableState<Boolean>, reload: MutableState<Int>) {
    // Inventory cards
    Column(Modifier.padding(horizontal = 20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The empty message waits for loaded, so it does not appear before the first fetch
        // completes.
        if (loaded.value && items.value.isEmpty()) {
            GlassCard(Modifier.fillMaxWidth()) {
                Text("هنوز کالایی ثبت نشده — آیتم‌ها از ثبت سفارش اضافه می‌شوند", color = InkSoft, fontSize = 13.sp, fontFamily = Vazir, textAlign = TextAlign.Center, modifier = Modifier.padding(14.dp).fillMaxWidth())
            }
        }
        items.value.forEach { item ->
            GlassCard(Modifier.fillMaxWidth(), padding = PaddingValues(horizontal = 20.dp, vertical = 14.dp)) {
                // Each card gets the whole shared list state along with its own item.
                StockItemCard(item, items)
            }
        }

        // The save button is hidden when there is nothing to save.
        if (items.value.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            // The saving flag drives the button's loading display while saveStock runs with the
            // same items, note and credentials.
            PrimaryButton("ذخیره کن", loading = saving.value, onClick = { saveStock(scope, saving, note, items, shopId, token) })
        }
        // The note state is shared with saveStock and AddStockForm, so either can set the message
        // shown here, and a blank value hides it.
        if (note.value.isNotBlank()) {
            Text(note.value, color = PrimaryStart, fontSize = 14.sp, fontFamily = Vazir, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        }

        // add new product
        GlassCard(Modifier.fillMaxWidth()) {
            // The form gets the same items, note and reload states as the rest of this section.
            AddStockForm(scope, shopId, token, newName, newPrice, newQty, adding, note, items, reload)
        }

        // Each tap gives reload a new number, so code keyed on its value sees a change.
        SecondaryPill("تازه کن") { reload.value++ }
    }
}
