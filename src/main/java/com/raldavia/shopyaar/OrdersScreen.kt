/*
 * The Orders tab. A reload counter keys a LaunchedEffect that fetches the shop's orders on the IO
 * dispatcher into OrderItem rows; a tapped row becomes the selection, which swaps the list for
 * OrderDetailsContent with a way back. runCodAction posts a cash-on-delivery move and reloads;
 * loadInvoiceText asks the panel for the invoice and builds it locally when that fails. An
 * account the server no longer accepts goes to onReLogin.
 */
package com.raldavia.shopyaar

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The server no longer accepts this shop's session: token refused (401, 403) or shop unknown (404). */
fun accountGone(e: Api.ApiError) = e.code == 401 || e.code == 403 || e.code == 404

/**
 * Posts the chosen move; on success reports the new status, clears the selection so the list shows
 * the order with its new label, and reloads the list. codBusy is cleared whichever way it ends.
 */
suspend fun runCodAction(
    shopId: String,
    token: String,
    item: OrderItem,
    status: String,
    showSnack: (String) -> Unit,
    onReLogin: () -> Unit,
    selected: MutableState<OrderItem?>,
    reload: MutableState<Int>,
    codBusy: MutableState<Boolean>,
) {
    try {
        setCodStatus(shopId, token, item.id, status)
        showSnack("سفارش: ${orderStatusLabel(status)} ✓")
        selected.value = null
        reload.value++
    } catch (e: Api.ApiError) {
        if (accountGone(e)) onReLogin() else showSnack(e.message ?: "خطا شد، دوباره کوشش کن")
    } catch (e: Exception) {
        showSnack("انترنت نیست")
    }
    codBusy.value = false
}

/** The panel's invoice when it gives one, else the text built here from the order itself. */
suspend fun loadInvoiceText(shopId: String, token: String, item: OrderItem, invoiceText: MutableState<String>) {
    invoiceText.value = try {
        fetchCodInvoice(shopId, token, item.id).ifBlank { codInvoiceText("", item) }
    } catch (e: Exception) {
        codInvoiceText("", item)
    }
}

@Composable
fun OrdersScreen(shopId: String, token: String, onReLogin: () -> Unit) {
    val scope = rememberCoroutineScope()
    val showSnack = LocalShowSnack.current
    val orders = remember { mutableStateOf<List<OrderItem>>(emptyList()) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val reload = remember { mutableStateOf(0) }
    val selected = remember { mutableStateOf<OrderItem?>(null) }
    val codBusy = remember { mutableStateOf(false) }
    // A fresh invoice text for every order opened, so one order's invoice never shows on another.
    val invoiceText = remember(selected.value) { mutableStateOf("") }

    LaunchedEffect(reload.value) {
        loading.value = true
        error.value = ""
        try {
            val arr = withContext(Dispatchers.IO) { fetchOrders(shopId, token) }.optJSONArray("orders")
            orders.value = (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr?.optJSONObject(i)?.let(::OrderItem) }
        } catch (e: Api.ApiError) {
            if (accountGone(e)) onReLogin() else error.value = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            error.value = "انترنت نیست"
        }
        loading.value = false
    }

    val sel = selected.value
    if (sel != null) {
        BackHandler { selected.value = null }
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            SecondaryPill("‹ بازگشت به سفارش‌ها") { selected.value = null }
            GlassCard(Modifier.fillMaxWidth()) {
                OrderDetailsContent(sel, scope, shopId, token, invoiceText, showSnack, onReLogin, codBusy, selected, reload)
            }
        }
    } else LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item { ScreenTitle("سفارش‌ها", "روی سفارش بزن تا جزئیاتش را ببینی") }
        if (loading.value && orders.value.isEmpty()) item { Loading() }
        if (error.value.isNotBlank()) item { with(OrdersErrorItem(error, reload)) { invoke() } }
        if (!loading.value && error.value.isBlank() && orders.value.isEmpty()) item {
            EmptyState("هنوز سفارشی نیامده.", Icons.Outlined.ShoppingBag)
        }
        items(orders.value.size) { i -> OrdersItemContent(this, i, orders.value, selected) }
    }
}
