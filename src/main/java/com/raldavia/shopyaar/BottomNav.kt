/*
 * The main area's bottom navigation (home, orders, chats, analyzer, more) and the round mic button
 * that AppContentLambda shows above it on the chats tab.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Analytics
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.ShoppingBag
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * A pair's position in this list is the tab index that BottomNav compares with selected and
 * reports through onSelect. HomeScreen's onTab(1) and onTab(2) depend on orders and chats staying
 * at 1 and 2, so reordering the list changes where those taps lead.
 */
private val tabs = listOf(
    "خانه" to Icons.Outlined.Home,
    "سفارش‌ها" to Icons.Outlined.ShoppingBag,
    "گفتگوها" to Icons.AutoMirrored.Outlined.Chat,
    "تحلیل" to Icons.Outlined.Analytics,
    "بیشتر" to Icons.Outlined.Menu,
)

// 64dp in all, padding included, so the mic button that AppContentLambda lifts 64dp stays clear of it.
@Composable
fun BottomNav(selected: Int, onSelect: (Int) -> Unit) {
    // The padding is applied before the height, so the 56dp bar sits inside the margins. The 28dp
    // corner radius is half of 56dp, which makes each end a full semicircle. The clip comes before
    // glassSurface, so the glass is drawn inside the rounded shape.
    NavigationBar(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).height(56.dp).clip(RoundedCornerShape(28.dp)).glassSurface(strong = true),
        containerColor = GlassStrong
    ) {
        // An item is marked selected only when its index equals selected, so a value outside 0..4
        // highlights no tab.
        tabs.forEachIndexed { i, (label, icon) ->
            NavigationBarItem(
                selected = selected == i,
                onClick = { onSelect(i) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label, fontFamily = vazir) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = primary, selectedTextColor = primary,
                    indicatorColor = navActive, unselectedIconColor = muted, unselectedTextColor = muted
                )
            )
        }
    }
}

/**
 * The button has no placement of its own, so the caller must pass a modifier that positions it.
 */
@Composable
fun VoiceMicFab(onClick: () -> Unit, modifier: Modifier) {
    // onClick and modifier are passed by position, in the order FloatingActionButton declares
    // them.
    FloatingActionButton(onClick, modifier, shape = CircleShape, containerColor = primary, contentColor = Color.White) {
        // This icon is the button's only content, so it carries a spoken label. The nav icons use
        // null because their text label is already shown.
        Icon(Icons.Outlined.Mic, contentDescription = "پیام صوتی")
    }
}
