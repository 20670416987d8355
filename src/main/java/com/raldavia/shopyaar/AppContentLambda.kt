/*
 * Picks which screen fills the app from shared mutable state: the guidebook overlay comes first,
 * then login whenever the screen is "auth" or a credential is blank, then the setup wizard, and
 * otherwise the tabbed main area. Each screen gets callbacks that write back into the same state
 * holders and into SharedPreferences, so the next recomposition shows the next screen. Login saves
 * its result to prefs before it updates state, and the account-reset paths clear prefs and blank
 * the credentials to return to login.
 */
package com.raldavia.shopyaar

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * Keeps no state of its own; every field is a holder owned by the caller, read during composition
 * and written only from callbacks.
 */
class AppContentLambda(
    private val prefs: SharedPreferences,
    private val snackbarHostState: SnackbarHostState,
    private val showGuidebook: MutableState<Boolean>,
    private val screen: MutableState<String>,
    private val shopId: MutableState<String>,
    private val token: MutableState<String>,
    private val staleNote: MutableState<String>,
    private val activated: MutableState<Boolean?>,
    private val priceFirst: MutableState<Long>,
    private val tab: MutableState<Int>,
    private val wizardStart: MutableState<Int>,
    private val wizardAlreadyDone: MutableState<Boolean>,
    private val moreStart: MutableState<String?>
) {

    @Composable
    operator fun invoke() {
        Box(Modifier.fillMaxSize()) {
            if (screen.value == "auth" || shopId.value.isBlank() || token.value.isBlank())
                AuthScreen(
                    { showGuidebook.value = true },
                    staleNote.value
                ) { r: AuthResult ->
                    staleNote.value = ""
                    // Nullable booleans are stored as "1", "0" or an empty string so that null can
                    // be kept apart; for example, setupDone = null writes "".
                    prefs.edit().putString("shop_id", r.shopId).putString("token", r.token)
                        .putString(
                            "setup_done",
                            when (r.setupDone) {
                                true -> "1"; false -> "0"; else -> ""
                            }
                        )
                        .putInt("setup_step", r.setupStep)
                        .putString(
                            "activated",
                            when (r.activated) {
                                true -> "1"; false -> "0"; else -> ""
                            }
                        )
                        .putLong("price_first", r.priceFirst).apply()
                    // State changes after the edit is queued; apply() commits to disk in the
                    // background.
                    shopId.value = r.shopId; token.value = r.token
                    activated.value = r.activated
                    priceFirst.value = r.priceFirst
                    // Tab is reset to 0 so a fresh login always opens on home.
                    tab.value = 0; screen.value = "main"
                }
            else if (screen.value == "wizard")
                WizardScreen(
                    shopId.value,
                    token.value,
                    wizardStart.value,
                    wizardAlreadyDone.value,
                    priceFirst.value,
                    { showGuidebook.value = true }) {
                    // Only setup_done is written when the wizard finishes; setup_step keeps its
                    // stored value.
                    prefs.edit().putString("setup_done", "1").apply()
                    tab.value = 0; screen.value = "main"
                }
            else Box(Modifier.fillMaxSize()) {
                // The 88dp bottom padding keeps tab content clear of the bottom navigation drawn
                // over this Box.
                Box(
                    Modifier.fillMaxSize().navigationBarsPadding().imePadding()
                        .padding(bottom = 88.dp)
                ) {
                    when (tab.value) {
                        0 -> HomeScreen(
                            shopId.value,
                            token.value,
                            activated.value,
                            { showGuidebook.value = true },
                            { index: Int -> tab.value = index },
                            { id: Int ->
                                wizardStart.value = id; wizardAlreadyDone.value = true
                                // Opening the wizard from home starts it at the chosen id and
                                // marks setup as already done.
                                screen.value = "wizard"
                            },
                            { target: String -> moreStart.value = target; tab.value = 4 }
                        ) {
                            // Home's last callback handles an account that is no longer found: it
                            // wipes every pref, blanks the credentials and activation, and leaves
                            // a note for the login screen.
                            prefs.edit().clear().apply(); shopId.value = ""; token.value = ""; activated.value = null
                            staleNote.value = "حساب پیدا نشد — یک حساب تازه بساز"
                            screen.value = "auth"
                        }
                        1 -> OrdersScreen(shopId.value, token.value) {
                            prefs.edit().clear().apply(); shopId.value = ""; token.value = ""; activated.value = null
                            staleNote.value = "حساب پیدا نشد — یک حساب تازه بساز"
                            screen.value = "auth"
                        }
                        2 -> ChatsScreen(shopId.value, token.value)
                        // The analyzer's callback switches to the chats tab, index 2.
                        3 -> AnalyzerScreen(shopId.value, token.value) { tab.value = 2 }
                        4 -> MoreScreen(
                            shopId.value,
                            token.value,
                            {
                                wizardStart.value = 0; wizardAlreadyDone.value = true
                                screen.value = "wizard"
                            },
                            {
                                // This reset sets no staleNote, so the login screen shows whatever
                                // note is already held.
                                prefs.edit().clear().apply(); shopId.value = ""; token.value = ""; activated.value = null
                                screen.value = "auth"
                            },
                            { showGuidebook.value = true },
                            moreStart.value, { moreStart.value = null }
                        )
                    }
                }
                // The mic button appears only on the chats tab; its -64dp offset lifts it above
                // the bottom navigation.
                if (tab.value == 2)
                    VoiceMicFab(
                        { tab.value = 2 },
                        Modifier.align(Alignment.BottomStart).navigationBarsPadding().offset(y = (-64).dp)
                            .padding(start = 16.dp)
                    )
                Box(Modifier.align(Alignment.BottomCenter)) {
                    BottomNav(tab.value) { tab.value = it }
                }
            }
            // The guidebook is drawn over the screen that opened it, which stays as it was for back
            // and finish; the pointer input keeps taps from reaching that screen.
            if (showGuidebook.value)
                Box(Modifier.fillMaxSize().background(Color(0xFFF2F6FF)).pointerInput(Unit) {}) {
                    GuidebookScreen(onBack = { showGuidebook.value = false })
                }
            // Declared last in the outer Box so snackbars draw above every screen; the 116dp
            // bottom padding keeps them above the navigation bar.
            SnackbarHost(
                snackbarHostState,
                Modifier.align(Alignment.BottomCenter).padding(start = 16.dp, end = 16.dp, bottom = 116.dp)
            )
        }
    }

}
