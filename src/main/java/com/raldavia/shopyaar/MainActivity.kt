/*
 * The start of the app: MainActivity shows App inside ShopYaarTheme. App builds the state holders
 * that AppContentLambda takes from the saved prefs, provides the snackbar and the Haze state to
 * every screen, and draws the background that the glass surfaces blur.
 */
package com.raldavia.shopyaar

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import dev.chrisbanes.haze.HazeState
import kotlinx.coroutines.launch

/** Shows a short message in the app's snackbar. */
val LocalShowSnack: ProvidableCompositionLocal<(String) -> Unit> = staticCompositionLocalOf { {} }

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // super.onCreate runs before setContent so the activity is set up before the composition
        // is attached.
        super.onCreate(savedInstanceState)
        // ThemedAppContent is the whole composition root of the activity.
        setContent(content = ThemedAppContent)
    }
}

/** Material theme in the app's colours and font, laid out right to left for Dari. */
@Composable
fun ShopYaarTheme(content: @Composable () -> Unit) {
    // The default Material type scale. The copies below change only font and colour and keep the
    // default sizes and weights.
    val base = Typography()
    // Styles not listed here, such as displayLarge or labelSmall, keep the default font, not
    // vazir.
    val typography = Typography(
        headlineLarge = base.headlineLarge.copy(fontFamily = vazir, color = ink),
        titleLarge = base.titleLarge.copy(fontFamily = vazir, color = ink),
        titleMedium = base.titleMedium.copy(fontFamily = vazir, color = ink),
        bodyLarge = base.bodyLarge.copy(fontFamily = vazir),
        bodyMedium = base.bodyMedium.copy(fontFamily = vazir),
        bodySmall = base.bodySmall.copy(fontFamily = vazir, color = muted),
        labelLarge = base.labelLarge.copy(fontFamily = vazir),
    )
    // Provided outside MaterialTheme, so every descendant lays out right to left: rows start at
    // the right edge and icons that mirror automatically flip.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Only primary, onSurface and error are overridden; every other role keeps the light
        // scheme's default.
        MaterialTheme(
            colorScheme = lightColorScheme(primary = primary, onSurface = ink, error = danger),
            typography = typography,
            content = content
        )
    }
}

@Composable
fun App() {
    val ctx = LocalContext.current
    // The same private "shopyaar" file that the flags and saved values below are read from.
    val prefs = remember { ctx.getSharedPreferences("shopyaar", Context.MODE_PRIVATE) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Created once and shared through LocalHazeState. The background registers as its source, so
    // glass surfaces anywhere below can blur it.
    val hazeState = remember { HazeState() }
    // "1", "0" or "" as AppContentLambda writes them; "" is null.
    fun flag(key: String): Boolean? = when (prefs.getString(key, "")) { "1" -> true; "0" -> false; else -> null }
    // Built once, with no keys, so the prefs are read only on the first composition. Later changes
    // travel through these state holders, not through fresh reads.
    val content = remember {
        // orEmpty turns the nullable result of getString into a String, so a missing key behaves
        // like a blank one.
        val shopId = prefs.getString("shop_id", "").orEmpty()
        val token = prefs.getString("token", "").orEmpty()
        // The start screen is "auth" unless both shop id and token are non-blank. activated stays
        // null while no "1" or "0" is saved. wizardAlreadyDone is true only for a saved "1". The
        // tab starts at 0 (home).
        AppContentLambda(
            prefs, snackbarHostState,
            showGuidebook = mutableStateOf(false),
            screen = mutableStateOf(if (shopId.isBlank() || token.isBlank()) "auth" else "main"),
            shopId = mutableStateOf(shopId),
            token = mutableStateOf(token),
            staleNote = mutableStateOf(""),
            activated = mutableStateOf(flag("activated")),
            priceFirst = mutableStateOf(prefs.getLong("price_first", 0L)),
            tab = mutableStateOf(0),
            wizardStart = mutableStateOf(prefs.getInt("setup_step", 0)),
            wizardAlreadyDone = mutableStateOf(flag("setup_done") == true),
            moreStart = mutableStateOf(null)
        )
    }
    // Each call launches its own coroutine in App's scope, so callers need not suspend. Messages
    // sent close together are shown one after another.
    val showSnack: (String) -> Unit = { msg -> scope.launch { snackbarHostState.showSnackbar(msg) } }
    // Every screen below reads the snackbar function and the haze state from these locals.
    CompositionLocalProvider(LocalShowSnack provides showSnack, LocalHazeState provides hazeState) {
        Box(Modifier.fillMaxSize()) {
            // Drawn first, so it sits beneath everything. Its gradient is the backdrop that the
            // glass surfaces blur.
            Box(
                Modifier.fillMaxSize()
                    .background(Brush.verticalGradient(listOf(Color(0xFFEAF1FF), Color(0xFFF7F9FF), Color(0xFFE3ECFF))))
                    .glassSource(hazeState)
            )
            // Drawn last in the Box, so the app's screens sit above the gradient.
            content()
        }
    }
}
