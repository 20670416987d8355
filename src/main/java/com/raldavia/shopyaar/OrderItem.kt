/*
 * Wraps one order JSON object and reads every field on demand through getters. Each getter tries
 * the current key first and an older key when the first is blank or absent, so the same class
 * reads both payload shapes. Numeric fields return 0 when missing, and paymentMethod defaults to
 * cod. itemsText builds the display line from the other getters or from an items field.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

// One order row from the API. Canonical keys (product/qty/unit_price_afn/
// total_afn/payment_method/created_at) with fallbacks to older ones
// (order_id, product_name, unit_price, total, name, phone, wa_id, date).
data class OrderItem(val raw: JSONObject) {
    val id get() = raw.optString("id").ifBlank { raw.optString("order_id") }
    val orderNo get() = raw.optString("order_no").ifBlank { id }
    val productName get() = raw.optString("product").ifBlank { raw.optString("product_name") }
    val qty get() = raw.optInt("qty", 0)
    /**
     * has(), not a blank check, decides here: a present unit_price_afn of 0 still wins, and only
     * an absent key falls back to unit_price.
     */
    val unitPrice get() = if (raw.has("unit_price_afn")) raw.optLong("unit_price_afn")
        else raw.optLong("unit_price", 0)
    val totalAfn get() = if (raw.has("total_afn")) raw.optLong("total_afn")
        else raw.optLong("total", 0)
    val statusLabel get() = raw.optString("status_label")
        .ifBlank { orderStatusLabel(raw.optString("status")) }
    val paymentMethod get() = raw.optString("payment_method").ifBlank { "cod" }
    val address get() = raw.optString("address")
    val customer get() = raw
        .optString("customer")
        .ifBlank { raw.optString("name").ifBlank { raw.optString("phone").ifBlank { raw.optString("wa_id") } } }
    val status get() = raw.optString("status")
    val date get() = raw.optString("created_at").ifBlank { raw.optString("date") }
    // Display-ready order line: prefer the single-product row
    // (product × qty = total). Otherwise an "items" array is joined one
    // non-blank entry per line, and anything else falls back to the raw
    // "items" string.
    val itemsText: String get() = when {
        productName.isNotBlank() ->
            "$productName × ${qty.fa()} = ${totalAfn.fa()} افغانی"
        // Entries that are not objects fall back to their string form, and blank results are
        // dropped before joining.
        raw.optJSONArray("items") != null -> raw.optJSONArray("items").let { arr ->
            (0 until arr.length()).map { i ->
                arr.optJSONObject(i)?.let { o ->
                    val name = o.optString("name").ifBlank { o.optString("title") }
                    // Reads qty, then quantity, then 0. A count of 0 drops the × suffix, so an
                    // entry named tea with no count yields just tea.
                    val q = o.optInt("qty", o.optInt("quantity", 0))
                    listOf(name, if (q > 0) "×${q.fa()}" else "")
                        .filter { it.isNotBlank() }.joinToString(" ")
                } ?: arr.optString(i)
            }.filter { it.isNotBlank() }.joinToString("\n")
        }
        raw.has("items") -> raw.optString("items")
        else -> ""
    }
}
