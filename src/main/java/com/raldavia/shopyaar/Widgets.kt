/*
 * The shared widgets of the screens: the glass card, the primary button and its brand twin, the
 * text fields, the error banner, loading and empty states, the screen title, named icons, the rows
 * of the More screen and the small step and feature lines. They draw with the tokens of Theme.kt
 * and the frosted glass of Glass.kt, and every one shows its text as a Text, so it can be found.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val CardShape = RoundedCornerShape(24.dp)

/**
 * A frosted, rounded card with a light border. [padding] and [contentPadding] both name the inner
 * padding (callers use either); contentPadding wins when both are given.
 */
@Composable
fun GlassCard(
    modifier: Modifier = Modifier,
    padding: PaddingValues = PaddingValues(18.dp),
    contentPadding: PaddingValues = padding,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        modifier
            .clip(CardShape)
            .glassSurface()
            .background(Glass)
            .border(1.dp, GlassBorderLight, CardShape)
            .padding(contentPadding),
        content = content,
    )
}

/**
 * The filled gradient button. busy, loading and sending are one flag under three names: any of
 * them shows a spinner beside the text and disables the button. [error] paints it in the danger
 * colour, [ghost] draws it as an outlined glass pill. [label] is another name for [text].
 */
@Composable
fun PrimaryButton(
    text: String = "",
    enabled: Boolean = true,
    busy: Boolean = false,
    loading: Boolean = false,
    sending: Boolean = false,
    error: Boolean = false,
    ghost: Boolean = false,
    fullWidth: Boolean = true,
    label: String = text,
    onClick: () -> Unit,
) {
    val working = busy || loading || sending
    val active = enabled && !working
    val source = remember { MutableInteractionSource() }
    val scale = pressScale(source, 0.97f)
    val fill = when {
        ghost -> Modifier.background(glassStrong).border(1.dp, if (error) danger else primaryStart, pillShape)
        error -> Modifier.background(danger)
        else -> Modifier.background(PrimaryBrush)
    }
    val textColor = if (ghost) (if (error) danger else primaryStart) else Color.White
    Box(
        (if (fullWidth) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = 56.dp)
            .graphicsLayer { scaleX = scale; scaleY = scale; alpha = if (active || working) 1f else 0.5f }
            .clip(pillShape)
            .then(fill)
            .clickable(interactionSource = source, indication = null, enabled = active, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Row(Modifier.padding(horizontal = 20.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (working) {
                CircularProgressIndicator(Modifier.size(20.dp), color = textColor, strokeWidth = 2.5.dp)
                Spacer(Modifier.width(10.dp))
            }
            Text(label, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = vazir, textAlign = TextAlign.Center)
        }
    }
}

/** The brand (primary) button under the name the inventory screen uses. */
@Composable
fun BrandButton(text: String, busy: Boolean, onClick: () -> Unit) = PrimaryButton(text, busy = busy, onClick = onClick)

/**
 * A labelled text field on glass. keyboard and keyboardType are one option under two names, as are
 * password, secret and isPassword: any of them hides the text.
 */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboard: KeyboardType = KeyboardType.Text,
    keyboardType: KeyboardType = keyboard,
    password: Boolean = false,
    secret: Boolean = false,
    isPassword: Boolean = false,
    placeholder: String = "",
    isError: Boolean = false,
    singleLine: Boolean = true,
    minLines: Int = 1,
) {
    val hidden = password || secret || isPassword
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontFamily = vazir) },
        placeholder = if (placeholder.isNotEmpty()) ({ Text(placeholder, fontFamily = vazir, color = muted) }) else null,
        isError = isError,
        singleLine = singleLine,
        minLines = minLines,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = if (hidden && keyboardType == KeyboardType.Text) KeyboardType.Password else keyboardType
        ),
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = vazir, color = ink),
        shape = RoundedCornerShape(16.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = GlassField,
            unfocusedContainerColor = GlassField,
            focusedBorderColor = primary,
            unfocusedBorderColor = borderBlue,
            errorBorderColor = danger,
        ),
    )
}

/** A soft-card text field with a leading icon; [error] marks it in the danger colour. */
@Composable
fun CheckoutField(value: String, label: String, icon: ImageVector, error: Boolean = false, onValueChange: (String) -> Unit) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(label, fontFamily = vazir) },
        leadingIcon = { Icon(icon, contentDescription = null, tint = if (error) danger else primary) },
        isError = error,
        singleLine = true,
        textStyle = MaterialTheme.typography.bodyLarge.copy(fontFamily = vazir, color = textPrimary),
        shape = RoundedCornerShape(14.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = cardSoft,
            unfocusedContainerColor = cardSoft,
            focusedBorderColor = primary,
            unfocusedBorderColor = Color.Transparent,
            errorBorderColor = danger,
        ),
    )
}

/** The message on a light red card with a retry pill; draws nothing for a null or blank message. */
@Composable
fun ErrorBanner(message: String?, onRetry: () -> Unit) {
    if (message.isNullOrBlank()) return
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color(0xFFFDE8E8)).padding(14.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(message, color = danger, fontSize = 14.sp, fontFamily = vazir, textAlign = TextAlign.Center)
        Spacer(Modifier.size(10.dp))
        Text(
            "دوباره کوشش",
            Modifier.clip(pillShape).background(Color.White).clickable(role = Role.Button, onClick = onRetry)
                .padding(horizontal = 18.dp, vertical = 8.dp),
            color = danger,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = vazir,
        )
    }
}

/** A centred spinner across the width. */
@Composable
fun Loading() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = primaryStart)
    }
}

@Composable
fun LoadingItem() = Loading()

@Composable
fun LoadingRow() = Loading()

/** The bold title of a screen with its muted subtitle (none when blank). */
@Composable
fun ScreenTitle(title: String, subtitle: String) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp)) {
        Text(title, color = ink, fontSize = 26.sp, fontWeight = FontWeight.ExtraBold, fontFamily = vazir)
        if (subtitle.isNotBlank()) Text(subtitle, color = muted, fontSize = 14.sp, fontFamily = vazir)
    }
}

/** A muted icon over a centred line of text, for a list with no rows. */
@Composable
fun EmptyState(text: String, icon: ImageVector) {
    Column(Modifier.fillMaxWidth().padding(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = muted, modifier = Modifier.size(44.dp))
        Spacer(Modifier.size(10.dp))
        Text(text, color = muted, fontSize = 14.sp, fontFamily = vazir, textAlign = TextAlign.Center)
    }
}

/** The icon for a name the screens use; an unknown name gets a plain circle. */
@Composable
fun AppIcon(name: String, tint: Color, size: Dp) {
    val icon = when (name) {
        "check" -> Icons.Outlined.Check
        "chat" -> Icons.AutoMirrored.Outlined.Chat
        "chevron" -> Icons.AutoMirrored.Outlined.KeyboardArrowRight
        "help" -> Icons.AutoMirrored.Outlined.HelpOutline
        "box" -> Icons.Outlined.Inventory2
        "logout" -> Icons.AutoMirrored.Outlined.Logout
        "person" -> Icons.Outlined.Person
        "refresh" -> Icons.Outlined.Refresh
        else -> Icons.Outlined.Circle
    }
    Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(size))
}

/** A clickable glass row of the More screen: icon tile, title and a chevron. */
@Composable
fun MoreRow(title: String, icon: String, tint: Color = primary, textColor: Color = ink, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).glassSurface().background(Glass)
            .border(1.dp, GlassBorderLight, RoundedCornerShape(20.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.clip(pillShape).background(iconTile).padding(8.dp)) { AppIcon(icon, tint, 22.dp) }
        Spacer(Modifier.width(12.dp))
        Text(title, Modifier.weight(1f), color = textColor, fontSize = 16.sp, fontWeight = FontWeight.Bold, fontFamily = vazir)
        AppIcon("chevron", muted, 20.dp)
    }
}

/** One numbered step of the WhatsApp connection guide. */
@Composable
fun ConnectStep(number: String, text: String) {
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(iconTile), contentAlignment = Alignment.Center) {
            Text(number, color = primary, fontSize = 14.sp, fontWeight = FontWeight.Bold, fontFamily = vazir)
        }
        Text(text, Modifier.weight(1f).padding(top = 3.dp), color = ink, fontSize = 14.sp, fontFamily = vazir, lineHeight = 22.sp)
    }
}

/** A feature line: a small glyph such as "✦" in the accent colour, then its text. */
@Composable
fun FeatureRow(icon: String, text: String) {
    Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(icon, color = primaryStart, fontSize = 14.sp, fontFamily = vazir)
        Spacer(Modifier.width(8.dp))
        Text(text, color = ink, fontSize = 14.sp, fontFamily = vazir)
    }
}
