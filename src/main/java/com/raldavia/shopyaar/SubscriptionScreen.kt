/*
 * The subscription screen that More opens: it loads the shop's analytics (SubscriptionAnalyticsLoader
 * -> parseAnalytics) and shows SubscriptionScreenItem with the prepay options, the chosen option,
 * the busy flag and note of a request, and a reload counter that refresh bumps. analyticsContent and
 * packageContent are the contents of its two cards; requestSubscription sends a renew or bundle
 * request. Every request is a manual payment through requestPayment: it stays pending until the
 * payment is confirmed, so nothing here marks the shop active.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** صفحهٔ اشتراک: پلان، قیمت‌ها، پیش‌پرداخت و درخواست تمدید/بسته. */
@Composable
fun SubscriptionScreen(shopId: String, token: String) {
    val ctx = LocalContext.current
    val showSnack = LocalShowSnack.current
    val scope = rememberCoroutineScope()
    var analytics by remember { mutableStateOf<Analytics?>(null) }
    var err by remember { mutableStateOf("") }
    val selectedPrepay = remember { mutableStateOf(0) }
    val busy = remember { mutableStateOf(false) }
    val note = remember { mutableStateOf("") }
    val reload = remember { mutableStateOf(0) }

    // Runs again on every refresh; the shown analytics stay until the new ones arrive.
    LaunchedEffect(reload.value) {
        err = ""
        try {
            val json = withContext(Dispatchers.IO) { SubscriptionAnalyticsLoader(shopId, token)(this) }
            analytics = parseAnalytics(json ?: JSONObject())
        } catch (e: Api.ApiError) {
            err = e.message ?: "خطا شد، دوباره کوشش کن"
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 96.dp)) {
        item { ScreenTitle("اشتراک و پرداخت", "پلان، قیمت‌ها و پیش‌پرداخت") }
        if (err.isNotBlank()) item {
            Box(Modifier.padding(horizontal = 20.dp)) { ErrorBanner(err) { reload.value++ } }
            Spacer(Modifier.height(12.dp))
        }
        val a = analytics
        if (a != null) item {
            SubscriptionScreenItem(a.prepay, scope, shopId, token, showSnack, a, selectedPrepay, busy, note, reload, ctx)(this)
        } else if (err.isBlank()) item { Loading() }
    }
}

/** A renew or bundle request ([action] is the payment kind), for one month. */
fun requestSubscription(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    note: MutableState<String>,
    shopId: String,
    token: String,
    showSnack: (String) -> Unit,
    action: String
) = requestPayment(scope, busy, note, showSnack, shopId, token, action, 1)

/**
 * Plan label, prices (first month, renewal, bundle, and this shop's own renewal when it has one),
 * the subscription end with the days left, and the bundle counts with their note.
 */
fun analyticsContent(analytics: Analytics): @Composable ColumnScope.() -> Unit = {
    Text("پلان شما", style = MaterialTheme.typography.titleMedium)
    Text(
        analytics.planLabel.ifBlank { "پلان انتخاب نشده" },
        color = primaryStart, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = vazir
    )
    val end = when {
        analytics.subscriptionEnd.isNotBlank() -> "تا ${faNum(analytics.subscriptionEnd.take(10))}" +
            if (analytics.daysLeft >= 0) " — ${fa(analytics.daysLeft)} روز مانده" else ""
        analytics.activated == false -> "اشتراک فعال نیست"
        else -> ""
    }
    if (end.isNotEmpty()) Text(end, color = muted, fontSize = 14.sp, fontFamily = vazir)
    Spacer(Modifier.height(12.dp))
    PriceLine("ماه اول", analytics.priceFirst)
    PriceLine("تمدید ماهانه", analytics.priceRenew)
    analytics.currentRenew?.let { PriceLine("تمدید شما", it) }
    PriceLine("بستهٔ اضافه (${fa(analytics.bundleMessages)} پاسخ)", analytics.priceBundle)
    Spacer(Modifier.height(8.dp))
    Text(
        "بسته‌ها: ${fa(analytics.bundlesActive)} فعال، ${fa(analytics.bundlesPending)} در انتظار تایید",
        color = muted, fontSize = 14.sp, fontFamily = vazir
    )
    if (analytics.bundleNote.isNotBlank()) Text(analytics.bundleNote, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun PriceLine(label: String, price: Long) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = ink, fontSize = 14.sp, fontFamily = vazir)
        Text(formatToman(price), color = ink, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = vazir)
    }
}

/**
 * The prepay options, one selectable row each ([selectedPrepay] holds the chosen index), and a
 * button that requests the chosen one as a prepayment for its months.
 */
fun packageContent(
    options: List<PrepayOption>,
    scope: CoroutineScope,
    shopId: String,
    token: String,
    showSnack: (String) -> Unit,
    selectedPrepay: MutableState<Int>,
    busy: MutableState<Boolean>,
    note: MutableState<String>
): @Composable ColumnScope.() -> Unit = {
    Text("پیش‌پرداخت", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(10.dp))
    options.forEachIndexed { i, o ->
        val shape = RoundedCornerShape(16.dp)
        val chosen = selectedPrepay.value == i
        Row(
            Modifier.fillMaxWidth().padding(vertical = 4.dp).clip(shape)
                .background(if (chosen) iconTile else glassStrong)
                .border(1.dp, if (chosen) primary else borderBlue, shape)
                .clickable { selectedPrepay.value = i }
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("${fa(o.months)} ماه", Modifier.weight(1f), color = ink, fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = vazir)
            Text(
                formatToman(o.total) + " (ماهی ${fa(o.perMonth)})" + if (o.discount > 0) " — ${fa(o.discount)}٪ تخفیف" else "",
                color = if (chosen) primary else muted, fontSize = 13.sp, fontFamily = vazir
            )
        }
    }
    Spacer(Modifier.height(12.dp))
    PrimaryButton("درخواست پیش‌پرداخت", loading = busy.value) {
        options.getOrNull(selectedPrepay.value)?.let {
            requestPayment(scope, busy, note, showSnack, shopId, token, "prepay", it.months)
        }
    }
}
