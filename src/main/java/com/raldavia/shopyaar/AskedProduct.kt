/*
 * Holds a product name and how many times it was mentioned.
 */
package com.raldavia.shopyaar

data class AskedProduct(
    val product: String = "",
    val mentions: Int = 0
)
