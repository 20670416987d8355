/*
 * Provides frosted-glass styling through the Haze library. A container becomes the blur source
 * through glassSource, and the elements inside it call glassSurface to blur what lies behind them.
 * The HazeState reaches them through LocalHazeState, which must be provided above those elements,
 * or they draw with no effect.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.HazeStyle
import dev.chrisbanes.haze.HazeTint
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource

/* ─── frosted glass (liquid-glass style via Haze) ───────────── */

/** Haze state for glass surfaces; when null, glassSurface leaves the modifier unchanged. */
val LocalHazeState: ProvidableCompositionLocal<HazeState?> = staticCompositionLocalOf { null }

/**
 * These are the tints over the blur; the fallback tint applies where Haze cannot blur.
 */
val GlassTint = Color.White.copy(alpha = 0.12f)
val GlassTintStrong = Color.White.copy(alpha = 0.28f)
val GlassFallback = Color.White.copy(alpha = 0.18f)

/**
 * Translucent whites of fixed alpha, separate from the Haze tints above.
 */
val Glass = Color.White.copy(alpha = 0.18f)
val GlassStrong = Color.White.copy(alpha = 0.30f)
val GlassField = Color.White.copy(alpha = 0.24f)
val GlassBorderLight = Color.White.copy(alpha = 0.60f)

@Composable
fun Modifier.glassSurface(strong: Boolean = false): Modifier {
    // With no state provided, the receiver is returned unchanged, so callers still get a working
    // modifier.
    val state = LocalHazeState.current ?: return this
    return this.hazeEffect(
        state = state,
        style = HazeStyle(
            tint = HazeTint(if (strong) GlassTintStrong else GlassTint),
            blurRadius = 20.dp,
            fallbackTint = HazeTint(GlassFallback)
        )
    )
}

/** Marks this container as the blur source for glass surfaces. */
fun Modifier.glassSource(state: HazeState): Modifier = this.hazeSource(state)
