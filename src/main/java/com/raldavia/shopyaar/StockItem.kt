package com.raldavia.shopyaar

// A stock item with its price and quantity.
data class StockItem(
    val id: Int, val name: String, val price: Long, val qty: Int
)
