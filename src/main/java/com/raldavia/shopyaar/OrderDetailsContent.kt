/*
 * Renders one order's details in a scrollable column, then adds one button for each next
 * cash-on-delivery step and an invoice pill. State is shared through the MutableState parameters:
 * codBusy, selected and reload go to runCodAction, and invoiceText goes to loadInvoiceText.
 * Whatever invoiceText holds is shown above the buttons.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** جزئیات سفارش همراه با دکمه‌های اقدام پرداخت در محل و دکمهٔ فاکتور. */
@Composable
internal fun OrderDetailsContent(
    item: OrderItem,
    scope: CoroutineScope,
    shopId: String,
    token: String,
    invoiceText: MutableState<String>,
    showSnack: (String) -> Unit,
    onReLogin: () -> Unit,
    codBusy: MutableState<Boolean>,
    selected: MutableState<OrderItem?>,
    reload: MutableState<Int>
) {
    Column(
        Modifier
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The customer, date, item list and address lines are each skipped when blank, so an order
        // without them shows no empty label.
        val customer = item.customer
        if (customer.isNotBlank()) Text("مشتری: $customer", fontFamily = Vazir)
        Text("حالت: ${item.statusLabel}", fontFamily = Vazir)
        val date = item.date
        if (date.isNotBlank()) {
            // The "T" separator in the date string is replaced with a space before faNum formats
            // it.
            Text("وقت: ${faNum(date.replace("T", " "))}", fontFamily = Vazir)
        }
        val itemsText = item.itemsText
        if (itemsText.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(itemsText, fontFamily = Vazir)
        }
        val address = item.address
        if (address.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("آدرس تحویل: $address", fontFamily = Vazir)
        }
        Text("پرداخت: نقد دم در خانه", fontFamily = Vazir)
        // Reading invoiceText.value here makes the column recompose whenever invoiceText changes.
        val invoice = invoiceText.value
        if (invoice.isNotBlank()) {
            Spacer(Modifier.height(16.dp))
            Text(invoice, fontFamily = Vazir)
        }
        // Each step is a pair: the first element is passed to runCodAction and the second is the
        // button label. An empty list shows no buttons and no leading spacer.
        val steps = codNextActions(item.status)
        if (steps.isNotEmpty()) {
            Spacer(Modifier.height(20.dp))
            steps.forEachIndexed { ix, step ->
                if (ix > 0) Spacer(Modifier.height(20.dp))
                PrimaryButton(
                    label = step.second,
                    busy = codBusy.value
                ) {
                    // Every PrimaryButton reads the same codBusy flag, so setting it before the
                    // launch marks all step buttons busy at once.
                    codBusy.value = true
                    scope.launch {
                        runCodAction(
                            shopId, token, item, step.first,
                            showSnack, onReLogin, selected, reload, codBusy
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        SecondaryPill(
            "🧾 فاکتور"
        ) { scope.launch { loadInvoiceText(shopId, token, item, invoiceText) } }
    }
}
