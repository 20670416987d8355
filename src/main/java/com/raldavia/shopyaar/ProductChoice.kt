package com.raldavia.shopyaar

/** A product that can be picked, with its id, name and price. */
data class ProductChoice(val id: Int, val name: String, val price: Long)
