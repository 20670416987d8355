/*
 * Maps cash-on-delivery order statuses to display labels and to the moves allowed from each one,
 * formats a customer invoice, and calls the server to change a status or fetch an invoice it
 * builds. The keys from codNextActions are what setCodStatus posts as the new status. Both network
 * calls switch to the IO dispatcher, so callers can run them from the main thread.
 */
package com.raldavia.shopyaar

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Persian status labels */
fun orderStatusLabel(status: String) = when (status) {
    "new" -> "ثبت شد"
    "confirmed" -> "تایید شد"
    "paid" -> "پول رسید"
    "delivered" -> "پیکت راه افتاد"
    else -> status
}

/** Allowed next actions for each COD status. */
fun codNextActions(status: String): List<Pair<String, String>> = when (status) {
    "new" -> listOf("confirmed" to "تایید", "paid" to "💵 پول رسید")
    "confirmed" -> listOf("delivered" to "🛵 پیکت راه افتاد", "paid" to "💵 پول رسید")
    "delivered" -> listOf("paid" to "💵 پول رسید")
    else -> emptyList()
}

/** Invoice text for a cash-on-delivery order. */
fun codInvoiceText(shopName: String, ord: OrderItem): String = buildString {
    // Order fields go into the text as they are. The shop header is skipped when shopName is
    // blank, and the last line uses append, so the text has no trailing newline.
    appendLine("✅ سفارش شما ثبت شد!")
    if (shopName.isNotBlank()) appendLine("🧾 فاکتور — $shopName")
    appendLine("شماره سفارش: ${ord.orderNo}")
    appendLine("جنس: ${ord.productName} × ${ord.qty}")
    appendLine("مجموع: ${ord.totalAfn} افغانی")
    appendLine("آدرس تحویل: ${ord.address}")
    append("پرداخت: نقد دم در خانه")
}

suspend fun setCodStatus(shopId: String, token: String, orderId: String, newStatus: String): JSONObject =
    withContext(Dispatchers.IO) {
        // The new status is sent in a JSON body under "status", and whatever Api.post returns
        // becomes the result.
        Api.post(
            "/$shopId/orders/$orderId/status", token,
            JSONObject().put("status", newStatus)
        )
    }

/** Fetch the invoice text for an order from the panel API. */
suspend fun fetchCodInvoice(shopId: String, token: String, orderId: String): String =
    withContext(Dispatchers.IO) {
        // Cutting the app URL at its API suffix leaves the site root, so the panel invoice path is
        // built beside the app API rather than under it.
        val url = Api.base("https://store.example/shopyaar/api/app")
            .substringBefore("/api/app") + "/api/panel/$shopId/orders/$orderId/invoice"
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder()
            .url(url).get().header("X-Panel-Token", token).build()
        client.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            // A blank or non-JSON body becomes an empty object, so the error handling below reads
            // missing fields instead of failing.
            val json = try {
                if (text.isBlank()) JSONObject() else JSONObject(text)
            } catch (e: Exception) {
                JSONObject()
            }
            // On a failed response the message falls back from "error" to "message" to a fixed
            // text.
            if (!resp.isSuccessful) throw Api.ApiError(
                resp.code,
                json.optString("error").ifBlank { json.optString("message") }.ifBlank { "خطا شد، دوباره کوشش کن" }
            )
            // A successful response with no invoice field yields an empty string.
            json.optString("invoice")
        }
    }
