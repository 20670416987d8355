package com.raldavia.shopyaar

import org.junit.Assert.assertFalse
import org.junit.Test

class StartTest : AppTestBase() {
    @Test fun noSessionShowsWelcome() {
        launch()
        waitText("خوش آمدید")
        assertFalse(shows("بیشتر"))
    }

    @Test fun savedSessionShowsMainTabs() {
        saveSession()
        launch()
        for (tab in listOf("خانه", "سفارش‌ها", "گفتگوها", "تحلیل", "بیشتر")) waitText(tab)
        assertFalse(shows("خوش آمدید"))
    }
}
