/*
 * Capitalised twins of the theme tokens in Theme.kt, for the screens that spell them this way. Kept
 * in their own file because vazir/Vazir and the like compile to the same JVM getter name.
 */
package com.raldavia.shopyaar

val Vazir = vazir
val Ink = ink
/** A softer ink for secondary lines on cards. */
val InkSoft = muted
val Muted = muted
val IconTile = iconTile
val Primary = primary
val PrimaryStart = primaryStart
val PillShape = pillShape
