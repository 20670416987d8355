/*
 * Holds a product name and integer quantity for one low-stock entry.
 */
package com.raldavia.shopyaar

data class LowStockItem(val name: String, val qty: Int)
