/*
 * Holds the app's theme tokens: the Vazir font, the text and accent colours, the pill shape and the
 * primary gradient. The capitalised twins (Vazir, Ink, Primary, ...) live in ThemeTokens.kt, since a
 * lower/upper-case pair in one file would share its JVM getter.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily

/** The app's one typeface, loaded from res/font/vazir.ttf. */
val vazir = FontFamily(Font(R.font.vazir))

/** Main text colour, a deep navy that reads well on the light glass. */
val ink = Color(0xFF14213D)
/** Secondary text: captions, hints, dates. */
val muted = Color(0xFF6B7893)
val green = Color(0xFF1FA855)
/** Soft blue fill behind small icons, chips and pills. */
val iconTile = Color(0xFFE4ECFF)
val borderBlue = Color(0xFFCCD9F5)
val primary = Color(0xFF2454E6)
/** The lighter start of the primary gradient, also used for accent text. */
val primaryStart = Color(0xFF3B7BFF)
/** Fill of the selected chip or tab, between iconTile and primary. */
val navActive = Color(0xFFC9DAFF)
val card = Color.White.copy(alpha = 0.78f)
val cardSoft = Color(0xFFF1F5FD)
val danger = Color(0xFFB3261E)
val ok = Color(0xFF1E8E4E)
val textPrimary = ink
val textSecondary = muted

/** The same translucent whites as Glass.kt, under the lower-case names some screens use. */
val glassStrong = GlassStrong
val glassBorderLight = GlassBorderLight

/** Fully rounded ends. */
val pillShape = RoundedCornerShape(percent = 50)

/** Left-to-right gradient from primaryStart to primary, for filled buttons. */
val PrimaryBrush = Brush.horizontalGradient(listOf(primaryStart, primary))

/** The colour of an ARGB literal such as 0xFFFFFFFF, with its alpha replaced by [alpha]. */
fun rgba(argb: Long, alpha: Float): Color = Color(argb).copy(alpha = alpha)
