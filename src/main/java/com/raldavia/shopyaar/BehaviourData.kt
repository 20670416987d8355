package com.raldavia.shopyaar

/**
 * Analytics data for the Analytics screen.
 *
 * All fields have defaults: collections default to empty lists and
 * nullable numbers stay null.
 */
data class BehaviourData(
    val date: String = "",
    val enabled: Boolean = true,
    val replyMedian7d: Double? = null,
    val replyMedianToday: Double? = null,
    val unansweredCount: Int = 0,
    val unanswered: List<Followup> = emptyList(),
    val customers7d: Int = 0,
    val newCustomers: Int = 0,
    val repeatCustomers: Int = 0,
    val ordersToday: Int = 0,
    val orders7d: Int = 0,
    val peakHours: List<PeakHour> = emptyList(),
    val mostAsked: List<AskedProduct> = emptyList(),
    val followupAnswered: Int = 0,
    val followupUnanswered: Int = 0,
    val followups: List<Followup> = emptyList(),
    val lost: List<Followup> = emptyList(),
    val summaryText: String = "",
    val fromFallback: Boolean = false
)
