/*
 * Pairs an hour value with a message count, both defaulting to zero.
 */
package com.raldavia.shopyaar

data class PeakHour(val hour: Int = 0, val messages: Int = 0)
