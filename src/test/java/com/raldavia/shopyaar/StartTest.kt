/*
 * Checks the screen the app opens on: with no saved session it shows the welcome text and not the
 * main tabs, and with a saved session it shows all five tabs instead.
 */
package com.raldavia.shopyaar

import androidx.compose.ui.test.onAllNodesWithContentDescription
import org.junit.Assert.assertFalse
import org.junit.Test

class StartTest : AppTestBase() {
    @Test fun noSessionShowsWelcome() {
        launch()
        waitText("خوش آمدید")
        assertFalse(shows("بیشتر"))
    }

    @Test fun savedSessionShowsMainTabsAndMicOnChats() {
        saveSession()
        launch()
        for (tab in listOf("خانه", "سفارش‌ها", "گفتگوها", "تحلیل", "بیشتر")) waitText(tab)
        assertFalse(shows("خوش آمدید"))
        fun mic() = compose.onAllNodesWithContentDescription("پیام صوتی").fetchSemanticsNodes().isNotEmpty()
        // This is checked before the click, so the wait below shows that the voice-message button
        // comes with the chats tab.
        assertFalse(mic())
        click("گفتگوها")
        compose.waitUntil(10_000) { mic() }
    }
}
