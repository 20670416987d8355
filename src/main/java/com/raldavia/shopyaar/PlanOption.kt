package com.raldavia.shopyaar

/** A subscription plan option. */
data class PlanOption(
    val key: String,
    val daily: Int?,
    val monthly: Long?,
    val monthlyFa: String,
    val price: Long?,
    val first: Long?,
    val label: String,
)
