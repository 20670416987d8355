/*
 * Tests the settings screen under More: editing and saving bot texts, discounts, hours and the bot
 * switch; personalization saved to the stub and to the phone; the rules list; a rules save stopped
 * by bad stored hours; and the links to the guidebook, setup and logout. settings reads the seed
 * shop's settings JSON fresh each time, so assertions see what the stub stored. reopen leaves the
 * screen and enters it again, so the values shown come from a new load.
 */
package com.raldavia.shopyaar

import android.content.Context
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class SettingsTest : AppTestBase() {
    private val settings get() = seedShop.getJSONObject("settings")

    private fun openSettings() {
        launch(); click("بیشتر"); click("تنظیمات"); waitText("ذخیره کن", false)
    }

    /**
     * Waits for the text, then returns its first exact match scrolled into view.
     */
    private fun node(text: String) = waitText(text, false).let { compose.onAllNodesWithText(text, false)[0].performScrollTo() }

    private fun reopen(wait: String) { click("بازگشت به بیشتر"); click("تنظیمات"); waitText(wait) }

    @Test fun editsSaveAndComeBack() {
        saveSession(); openSettings()
        node("سلام و خوش\u200cآمد").performTextReplacement("سلام دوست من")
        node("دستورها برای ربات").performTextReplacement("فقط دری بنویس")
        // Mixed input: the saved list keeps only 10 and 25, so the percent sign is dropped while
        // 150 and the word are left out.
        node("فیصدی\u200cهای تخفیف").performTextReplacement("10, 25% and 150")
        node("از ساعت").performTextReplacement("09:30")
        // The first toggle is the bot switch; the click turns it off, which the saved bot_on then
        // confirms.
        compose.onAllNodes(isToggleable())[0].performScrollTo().performClick()
        node("ذخیره کن").performClick()
        waitText("ذخیره شد ✓")
        assertEquals("[10,25]", settings.getJSONArray("discount_percents").toString())
        assertFalse(settings.getBoolean("bot_on"))
        // Saving settings must leave the four seed products as they were.
        assertEquals(4, settings.getJSONArray("products").length())
        // The saved percents show again joined by an Arabic comma.
        reopen("10، 25")
        for (t in listOf("سلام دوست من", "فقط دری بنویس", "09:30", "خاموش است")) waitText(t)
    }

    @Test fun personalizationSavesToStubAndPhone() {
        saveSession(); openSettings()
        // A separate preferences file, with keys prefixed by the shop, holds the personal settings
        // on the phone.
        val phone = ctx.getSharedPreferences("shopyaar_personal", Context.MODE_PRIVATE)
        node("رسمی").performClick(); node("ذخیرهٔ شخصی‌سازی").performClick()
        waitText("ذخیره شد ✓")
        assertEquals("formal", settings.getString("bot_tone"))
        assertEquals("formal", phone.getString("shop1.bot_tone", ""))
        // With the stub down, the save is kept on the phone only and the screen says so.
        stub.stop()
        node("کوتاه").performClick(); node("ذخیرهٔ شخصی‌سازی").performClick()
        waitText("در همین گوشی ذخیره شد")
        assertEquals("short", phone.getString("shop1.bot_tone", ""))
    }

    @Test fun rulesAddEditDeleteSaveAndComeBack() {
        saveSession(); openSettings()
        node("افزودن یک قانون تازه").performClick()
        node("قانون 1").performTextReplacement("با ادب جواب بده")
        node("افزودن یک قانون تازه").performClick()
        node("قانون 2").performTextReplacement("قیمت را نگو")
        // One rule is deleted; the remaining field is then labelled as rule 1 and overwritten, so
        // exactly one rule is saved.
        node("×").performClick()
        node("قانون 1").performTextReplacement("قیمت را پنهان نکن")
        node("ذخیرهٔ قوانین").performClick()
        compose.waitUntil(10_000) { settings.has("rules_list") }
        assertEquals("[\"قیمت را پنهان نکن\"]", settings.getJSONArray("rules_list").toString())
        reopen("قیمت را پنهان نکن")
    }

    @Test fun rulesSaveStopsOnBadHours() {
        // A start hour with no minutes and no leading zero is stored before launch; saving rules
        // checks it and stops before sending anything.
        settings.getJSONObject("active_hours").put("start", "8")
        saveSession(); openSettings()
        node("ذخیرهٔ قوانین").performClick()
        waitText("ساعت را مثل 08:00 بنویس")
        assertFalse(settings.has("rules_list"))
    }

    @Test fun restartGuidebookAndLogoutWorkFromHere() {
        saveSession(); openSettings()
        node("کتابچهٔ راهنما").performClick(); waitText("برگشت", false)
        // Each link leaves settings, so the activity is closed and settings is opened again from a
        // new launch to reach the next link.
        scenario?.close(); openSettings()
        node("راه‌اندازی دوباره").performClick(); waitText("راه‌اندازی دکان")
        scenario?.close(); openSettings()
        node("خروج از حساب").performClick(); waitText("خوش آمدید")
    }
}
