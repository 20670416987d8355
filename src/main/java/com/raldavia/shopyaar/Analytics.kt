/*
 * Groups a shop's dashboard figures, pricing, plan and prepay options and to-do lists into one
 * immutable value, so that every field can be read from a single object.
 */
package com.raldavia.shopyaar

import org.json.JSONObject

/**
 * Every property has a default, so a partial source still builds an instance. daysLeft starts at
 * -1 rather than 0, while currentRenew and activated are nullable with null defaults, so an unset
 * value can be told apart from a real zero or false.
 */
data class Analytics(
    val shopName: String = "",
    val todayReplies: Int = 0,
    val messagesLeft: Int = 0,
    val cap: Int = 1000,
    val ordersToday: Int = 0,
    val series: List<DayPoint> = emptyList(),
    val totalOrders: Int = 0,
    val subscriptionEnd: String = "",
    val daysLeft: Int = -1,
    val botOn: Boolean = false,
    val waConnected: Boolean = false,
    // Mal-yaar bundle
    val malyaarBundle: Boolean = false,
    val malyaarBundleUntil: String = "",
    val bundleNote: String = "",
    // This shop's prices
    val priceFirst: Long = 125,
    val priceRenew: Long = 250,
    val priceBundle: Long = 300,
    val currentRenew: Long? = null,
    // Plan
    val planKey: String = "",
    val planLabel: String = "",
    val plans: List<PlanOption> = emptyList(),
    // Prepay + message-bundle options
    val prepay: List<PrepayOption> = emptyList(),
    val bundleMessages: Int = 500,
    val bundlesActive: Int = 0,
    val bundlesPending: Int = 0,
    val planAgreed: Boolean = false,
    val activated: Boolean? = null,
    val date: String = "",
    val unansweredCount: Int = 0,
    val unanswered: List<UnansweredItem> = emptyList(),
    val lowStock: List<LowStockItem> = emptyList(),
    val setup: List<SetupItem> = emptyList()
)

/**
 * Reads the analytics reply (snake_case keys named after the fields). A missing key keeps the
 * field's default, and a missing or JSON-null key leaves the nullable fields null.
 */
fun parseAnalytics(o: JSONObject): Analytics {
    val d = Analytics()
    fun JSONObject.present(k: String) = has(k) && !isNull(k)
    fun <T> list(key: String, item: (JSONObject) -> T): List<T> = o.optJSONArray(key)?.let { a ->
        (0 until a.length()).mapNotNull { i -> a.optJSONObject(i)?.let(item) }
    } ?: emptyList()
    return Analytics(
        shopName = o.optString("shop_name"),
        todayReplies = o.optInt("today_replies"),
        messagesLeft = o.optInt("messages_left"),
        cap = o.optInt("cap", d.cap),
        ordersToday = o.optInt("orders_today"),
        series = list("series") { DayPoint(it.optString("date"), it.optInt("replies"), it.optInt("orders")) },
        totalOrders = o.optInt("total_orders"),
        subscriptionEnd = o.optString("subscription_end"),
        daysLeft = o.optInt("days_left", d.daysLeft),
        botOn = o.optBoolean("bot_on"),
        waConnected = o.optBoolean("wa_connected"),
        malyaarBundle = o.optBoolean("malyaar_bundle"),
        malyaarBundleUntil = o.optString("malyaar_bundle_until"),
        bundleNote = o.optString("bundle_note"),
        priceFirst = o.optLong("price_first", d.priceFirst),
        priceRenew = o.optLong("price_renew", d.priceRenew),
        priceBundle = o.optLong("price_bundle", d.priceBundle),
        currentRenew = if (o.present("current_renew")) o.optLong("current_renew") else null,
        planKey = o.optString("plan_key"),
        planLabel = o.optString("plan_label"),
        plans = list("plans") {
            PlanOption(
                it.optString("key"),
                if (it.present("daily")) it.optInt("daily") else null,
                if (it.present("monthly")) it.optLong("monthly") else null,
                it.optString("monthly_fa"),
                if (it.present("price")) it.optLong("price") else null,
                if (it.present("first")) it.optLong("first") else null,
                it.optString("label")
            )
        },
        prepay = list("prepay") {
            PrepayOption(it.optInt("months"), it.optLong("total"), it.optLong("per_month"), it.optInt("discount"))
        },
        bundleMessages = o.optInt("bundle_messages", d.bundleMessages),
        bundlesActive = o.optInt("bundles_active"),
        bundlesPending = o.optInt("bundles_pending"),
        planAgreed = o.optBoolean("plan_agreed"),
        activated = if (o.present("activated")) o.optBoolean("activated") else null,
        date = o.optString("date"),
        unansweredCount = o.optInt("unanswered_count"),
        unanswered = list("unanswered") {
            UnansweredItem(it.optString("wa_id"), it.optString("last_text"), it.optString("last_contact"))
        },
        lowStock = list("low_stock") { LowStockItem(it.optString("name"), it.optInt("qty")) },
        setup = list("setup") {
            SetupItem(it.optString("key"), it.optString("title"), it.optBoolean("done"), it.optBoolean("optional"))
        }
    )
}
