package com.raldavia.shopyaar

/** A prepayment length with its total, monthly breakdown and discount. */
data class PrepayOption(val months: Int, val total: Long, val perMonth: Long, val discount: Int)
