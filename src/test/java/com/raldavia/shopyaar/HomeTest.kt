/*
 * Checks the home tab against live stub data: the analytics figures, the bot switch saving to the
 * stub, the setup prompt and checklist for a new shop, a notification for a new order, and the
 * return to login when the shop is gone. The expected figures are fetched from the stub's
 * analytics endpoint before launch instead of being written into the test, so the checks follow
 * the seed.
 */
package com.raldavia.shopyaar

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTestBase() {
    @Test fun homeShowsStubFiguresAndSavesBotSwitch() {
        val a = Api.get("/1/analytics", seedShop.optString("token"))
        saveSession(); launch()
        waitText("سفارش امروز: ${fa(a.optInt("orders_today"))}")
        for (t in listOf("جواب‌های امروز: ${fa(a.optInt("today_replies"))}",
                "پیام باقی‌مانده: ${fa(a.optInt("messages_left"))} از ${fa(a.optInt("cap"))}",
                "مشتری‌های بی‌جواب: ${fa(a.optInt("unanswered_count"))}", "93788333444: دو دانه", "بوره: ${fa(0)}"))
            assert(shows(t)) { t }
        assertFalse(shows("اشتراک و پرداخت"))  // activated and set up: no prompt, no checklist
        // onNode fails unless exactly one node matches, so the bot switch is the only toggle on
        // home; turning it off must reach the stub's settings.
        compose.onNode(isToggleable()).performClick()
        compose.waitUntil(10_000) { !seedShop.getJSONObject("settings").optBoolean("bot_on") }
        waitText("خاموش است")
    }

    @Test fun newShopSeesPromptAndChecklistOpensWizardAtStep() {
        saveSession(stub.addShop(JSONObject().put("name", "دکان تازه")), setupDone = false)
        launch()
        waitText("بعد از تایید پرداخت فعال می‌شود")
        // Each text is scrolled to and clicked in turn: first the link that expands the checklist,
        // then the inventory item in it, which opens the setup wizard.
        for (t in listOf("نمایش همه ›", "جنس‌ها و موجودی")) compose.onAllNodesWithText(t)[0].performScrollTo().performClick()
        waitText("رد کردن راه‌اندازی")
        // The wizard is showing rather than the home tab, whose bot-off text is absent.
        assert(shows("جنس‌ها و موجودی") && !shows("خاموش است"))
    }

    @Test fun secondLoadAfterNewOrderPostsAlert() {
        saveSession(); launch()
        waitText("سفارش امروز")
        // Adds an order dated today with status new straight to the stub, after the first home
        // load has already seen the old list.
        seedShop.getJSONArray("orders").put(JSONObject().put("id", "1005").put("created_at", LocalDate.now().toString()).put("status", "new").put("customer", "ناصر"))
        // Leaving home and coming back triggers the second load, which finds the added order.
        click("سفارش‌ها"); click("خانه")
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        compose.waitUntil(10_000) { nm.allNotifications.isNotEmpty() }
        assertEquals("سفارش تازه آمد", nm.allNotifications[0].extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun removedShopReturnsToLoginWithNote() {
        // The saved session still points at shop 1, which no longer exists on the stub.
        saveSession(); stub.shops.remove("1")
        launch()
        waitText("حساب پیدا نشد — یک حساب تازه بساز")
    }
}
