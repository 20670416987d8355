/*
 * Builds a form for entering a new stock item: a title, a name field, price and quantity fields
 * side by side, and a submit button. All input and progress values live in MutableState holders
 * owned by the caller, so the fields write straight back into them and recomposition follows their
 * changes. Pressing the button passes these holders to addProduct, together with the shop id,
 * token and coroutine scope.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Content is an extension on ColumnScope, so it can only be called inside a Column.
 */
class InventoryColumnContent(
    private val scope: CoroutineScope,
    private val shopId: String,
    private val token: String,
    private val newName: MutableState<String>,
    private val newPrice: MutableState<String>,
    private val newQty: MutableState<String>,
    private val adding: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val items: MutableState<List<StockItem>>,
    private val reload: MutableState<Int>
) { @Composable fun ColumnScope.Content() {
    Text("جنس تازه", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    Field(newName.value, { newName.value = it }, "نام جنس")
    Spacer(Modifier.height(12.dp))
    // Each Box takes weight 1f, so the price and quantity fields split the row width equally.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.weight(1f)) {
            // Number only asks for a numeric keyboard; the value is still stored as text in
            // newPrice.
            Field(newPrice.value, { newPrice.value = it }, "قیمت (افغانی)", keyboardType = KeyboardType.Number)
        }
        Box(modifier = Modifier.weight(1f)) {
            Field(newQty.value, { newQty.value = it }, "موجودی", keyboardType = KeyboardType.Number)
        }
    }
    Spacer(Modifier.height(12.dp))
    // The button shows its busy state while a product is being added
    PrimaryButton("جنس تازه اضافه کن", loading = adding.value) {
        // The state holders are passed themselves rather than their current values, so the call
        // can both read and update them.
        addProduct(scope, newName, newPrice, newQty, note, adding, items, shopId, token, reload)
    }
}
}

/** The add-product form above, drawn in the caller's column with the caller's state holders. */
@Composable
fun ColumnScope.AddStockForm(
    scope: CoroutineScope, shopId: String, token: String,
    newName: MutableState<String>, newPrice: MutableState<String>, newQty: MutableState<String>,
    adding: MutableState<Boolean>, note: MutableState<String>,
    items: MutableState<List<StockItem>>, reload: MutableState<Int>,
) = with(InventoryColumnContent(scope, shopId, token, newName, newPrice, newQty, adding, note, items, reload)) { Content() }
