/*
 * The More tab: a list of rows (profile, settings, inventory, subscription, restart setup,
 * guidebook, logout). The rows that open a screen write its key into subScreen, and that screen
 * then fills the tab under a back row; the back row and the system back both return to the list.
 * moreStart, when given (Home sends "subscription"), opens its screen directly and is then
 * consumed, so coming back to the tab later shows the list.
 */
package com.raldavia.shopyaar

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun MoreScreen(
    shopId: String,
    token: String,
    onRestart: () -> Unit,
    onLogout: () -> Unit,
    onGuidebook: () -> Unit,
    moreStart: String?,
    onStartConsumed: () -> Unit,
) {
    // "" is the list; otherwise the key of the open screen.
    val subScreen = remember { mutableStateOf(moreStart.orEmpty()) }
    LaunchedEffect(moreStart) {
        if (moreStart != null) { subScreen.value = moreStart; onStartConsumed() }
    }

    if (subScreen.value.isNotEmpty()) {
        BackHandler { subScreen.value = "" }
        Column(Modifier.fillMaxSize()) {
            Box(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                MoreRow("بازگشت به بیشتر", "chevron") { subScreen.value = "" }
            }
            Box(Modifier.weight(1f)) {
                when (subScreen.value) {
                    "profile" -> ProfileScreen(shopId, token)
                    "settings" -> SettingsScreen(shopId, token, onRestart, onGuidebook, onLogout)
                    "inventory" -> InventoryScreen(shopId, token)
                    "subscription" -> SubscriptionScreen(shopId, token)
                }
            }
        }
        return
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        ScreenTitle("بیشتر", "حساب، تنظیمات و کمک")
        Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            MoreScreenProfileItem(subScreen)
            MoreScreenSettingsItem(subScreen)
            MoreScreenInventoryItem(subScreen)
            MoreScreenSubscriptionItem(subScreen)
            MoreScreenRestartItem(onRestart)
            MoreScreenGuidebookItem(onGuidebook)
            MoreScreenLogoutItem(onLogout)
        }
    }
}
