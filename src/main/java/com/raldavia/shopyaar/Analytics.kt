/*
 * Groups a shop's dashboard figures, pricing, plan and prepay options and to-do lists into one
 * immutable value, so that every field can be read from a single object.
 */
package com.raldavia.shopyaar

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
