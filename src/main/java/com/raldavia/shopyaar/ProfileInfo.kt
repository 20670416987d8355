/*
 * Holds a shop's profile, plan and WhatsApp details as an immutable value, and every field has a
 * default, so an instance can be built from partial data.
 */
package com.raldavia.shopyaar

/**
 * When unset, daysLeft is -1 rather than zero, and activated is null, which stays distinct from
 * false.
 */
data class ProfileInfo(
    val name: String = "",
    val ownerName: String = "",
    val phone: String = "",
    val email: String = "",
    val shopType: String = "",
    val planLabel: String = "",
    val planDaily: Int = 0,
    val planMonthly: Long = 0,
    val messagesLeft: Int = 0,
    val daysLeft: Int = -1,
    val subscriptionEnd: String = "",
    val waConnected: Boolean = false,
    val whatsappNumber: String = "",
    val wahaDisplayNumber: String = "",
    val hasPhoto: Boolean = false,
    val activated: Boolean? = null,
)
