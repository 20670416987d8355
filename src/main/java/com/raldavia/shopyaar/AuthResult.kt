/*
 * Bundles shop, token and setup values, where a null flag means unknown rather than false.
 */
package com.raldavia.shopyaar

data class AuthResult(
    val shopId: String, val token: String,
    val setupDone: Boolean?, val setupStep: Int,
    val activated: Boolean?, val priceFirst: Long
)
