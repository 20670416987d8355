/*
 * Parses the shop part of an auth response into an AuthResult and provides small Compose pieces
 * for the auth screens: a logo, a secondary pill button, a link and an error line. The composables
 * take their colors, shape and font from values defined elsewhere, such as pillShape, glassStrong,
 * primaryStart and vazir.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Fixed, read-only list of ten shop type labels.
 */
val ShopTypes = listOf(
    "\u062e\u0648\u0631\u0627\u06a9\u0647\u200c\u0641\u0631\u0648\u0634\u06cc",
    "\u0644\u0628\u0627\u0633",
    "\u0645\u0648\u0628\u0627\u06cc\u0644 \u0648 \u0644\u0648\u0627\u0632\u0645",
    "\u062f\u0648\u0627\u062e\u0627\u0646\u0647",
    "\u0631\u0633\u062a\u0648\u0631\u0627\u0646\u062a",
    "\u0644\u0648\u0627\u0632\u0645 \u062e\u0627\u0646\u0647",
    "\u0632\u06cc\u0648\u0631\u0627\u062a",
    "\u06a9\u062a\u0627\u0628\u200c\u0641\u0631\u0648\u0634\u06cc",
    "\u062e\u062f\u0645\u0627\u062a",
    "\u062f\u06cc\u06af\u0631"
)

// Reads the shop state from an auth response; values in the nested "shop" object win over top-level ones.
fun parseShopFlags(o: JSONObject): AuthResult {
    val shop = o.optJSONObject("shop")
    // A blank or missing shop status falls back to the top-level status, and an empty string if
    // both are missing.
    val status = shop?.optString("status").orEmpty().ifBlank { o.optString("status") }
    // Explicit flags beat status: "active" gives true, "pending" or "inactive" give false, and any
    // other status leaves activation null.
    val activated = shop?.boolOrNull("activated")
        ?: o.boolOrNull("activated")
        ?: when (status) {
            "active" -> true
            "pending", "inactive" -> false
            else -> null
        }
    // Unlike the other fields, a top-level pricing object is preferred over the one inside shop.
    val pricing = o.optJSONObject("pricing") ?: shop?.optJSONObject("pricing")
    // A setup_step of -1 marks it missing: shop.setup_step 3 gives 3, while an absent or negative
    // one falls back to the top-level value or 0. The first price defaults to 125.
    return AuthResult(
        o.optString("shop_id").ifBlank { shop?.optString("id") ?: "" },
        o.optString("token"),
        shop?.boolOrNull("setup_done") ?: o.boolOrNull("setup_done"),
        shop?.optInt("setup_step", -1)?.takeIf { it >= 0 } ?: o.optInt("setup_step", 0),
        activated,
        pricing?.optLong("first", 125L) ?: 125L
    )
}

/**
 * Absent keys and JSON null both give null, so callers can chain ?: fallbacks instead of getting
 * false.
 */
private fun JSONObject.boolOrNull(key: String): Boolean? =
    if (has(key) && !isNull(key)) optBoolean(key) else null

@Composable
fun LogoMark(size: Dp = 92.dp) {
    Image(
        painter = painterResource(R.drawable.logo_mark),
        contentDescription = "شاپ‌یار",
        modifier = Modifier.size(size)
    )
}

@Composable
fun SecondaryPill(text: String, loading: Boolean = false, onClick: () -> Unit) {
    val source = remember { MutableInteractionSource() }
    // The same interaction source drives both the press scale and clickable, so the scale follows
    // presses; indication = null turns off the default ripple.
    val scale = pressScale(source, 0.98f)
    Box(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).graphicsLayer { scaleX = scale; scaleY = scale }.clip(pillShape)
            .background(glassStrong).border(1.dp, glassBorderLight, pillShape)
            .clickable(
                interactionSource = source,
                indication = null,
                enabled = !loading,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // While loading, a spinner replaces the label and clicks are disabled, so repeated taps
        // cannot call onClick again.
        if (loading) CircularProgressIndicator(Modifier.size(24.dp), color = primaryStart, strokeWidth = 3.dp)
        else Text(
            text,
            Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = primaryStart,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = vazir,
            textAlign = TextAlign.Center,
            lineHeight = 22.sp
        )
    }
}

@Composable
fun LinkText(text: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the press feedback inside the pill shape.
    Text(
        text,
        Modifier.clip(pillShape).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        color = primaryStart,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = vazir
    )
}

@Composable
fun ErrorText(text: String) {
    // A blank message draws nothing, not even the 12 dp spacer.
    if (text.isBlank()) return
    Spacer(Modifier.height(12.dp))
    Text(
        text,
        Modifier.fillMaxWidth(),
        color = Color(0xFFB3261E),
        fontSize = 14.sp,
        fontFamily = vazir,
        textAlign = TextAlign.Center
    )
}
