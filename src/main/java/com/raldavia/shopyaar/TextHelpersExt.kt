/*
 * Extension forms of the digit helpers in TextHelpers.kt (x.fa(), s.latinDigits()). A separate file,
 * since fa(Int) and Int.fa() compile to the same static method.
 */
package com.raldavia.shopyaar

fun Int.fa(): String = fa(this)

fun Long.fa(): String = fa(this)

fun String.latinDigits(): String = latinDigits(this)
