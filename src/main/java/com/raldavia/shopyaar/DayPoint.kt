/*
 * Holds one day's counts of replies and orders under a date string.
 */
package com.raldavia.shopyaar

data class DayPoint(val date: String, val replies: Int, val orders: Int)
