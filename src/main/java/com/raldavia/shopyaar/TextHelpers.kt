/*
 * Small text helpers for the Dari UI: Persian digits for display, Latin digits for parsing and
 * sending, money formatting, and the press-scale animation of buttons. The extension forms
 * (x.fa(), s.latinDigits()) are in TextHelpersExt.kt, as they share JVM names with these.
 */
package com.raldavia.shopyaar

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue

/** Every Latin digit of [s] as its Persian digit (۰-۹); other characters are kept. */
fun faNum(s: String): String =
    buildString(s.length) { for (c in s) append(if (c in '0'..'9') '۰' + (c - '0') else c) }

/** The number in Persian digits, for example 125 -> "۱۲۵". */
fun fa(n: Int): String = faNum(n.toString())

fun fa(n: Long): String = faNum(n.toString())

/** Persian (۰-۹) and Arabic-Indic (٠-٩) digits of [s] as Latin digits; other characters are kept. */
fun latinDigits(s: String): String = buildString(s.length) {
    for (c in s) append(
        when (c) {
            in '۰'..'۹' -> '0' + (c - '۰')
            in '٠'..'٩' -> '0' + (c - '٠')
            else -> c
        }
    )
}

/** A price in Persian digits grouped by thousands, with the app's currency word: "۱٬۵۰۰ افغانی". */
fun formatToman(price: Long): String =
    faNum("%,d".format(java.util.Locale.US, price).replace(',', '٬')) + " افغانی"

/** Scale for graphicsLayer: [pressed] while [source] is pressed, else 1, animated between the two. */
@Composable
fun pressScale(source: MutableInteractionSource, pressed: Float): Float {
    val isPressed by source.collectIsPressedAsState()
    val scale by animateFloatAsState(if (isPressed) pressed else 1f, label = "pressScale")
    return scale
}
