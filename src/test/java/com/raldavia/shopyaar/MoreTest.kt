/*
 * Checks the list on the More tab: each row opens its screen and both back paths return to the
 * list, the home subscription prompt leads to the subscription screen only once, and logout works.
 * The list's heading text is what shows that the More list is on screen.
 */
package com.raldavia.shopyaar

import android.content.Context
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class MoreTest : AppTestBase() {
    private val list = "حساب، تنظیمات و کمک"

    /**
     * Waits for a substring match, then scrolls the first match into view and clicks it.
     */
    private fun row(t: String) { waitText(t); compose.onAllNodesWithText(t)[0].performScrollTo().performClick(); compose.waitForIdle() }

    @Test fun eachRowOpensItsScreenAndBackReturns() {
        saveSession(); launch(); click("بیشتر")
        // Pairs each row name with text seen only on the screen that row opens; that text being
        // gone afterwards proves the screen closed.
        listOf("پروفایل" to "عکس را بزن تا عوض شود", "تنظیمات" to "ربات، پیام‌ها و ساعت کاری",
            "انبار" to "برنج سیلا", "اشتراک" to "پلان، قیمت‌ها و پیش‌پرداخت",
        ).forEachIndexed { i, (name, shown) ->
            row(name); waitText(shown)
            // back row and system back take turns
            if (i % 2 == 0) click("بازگشت به بیشتر") else scenario!!.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            waitText(list); assertFalse(shows(shown))
        }
        row("کتابچهٔ راهنما"); click("برگشت"); waitText(list)
    }

    @Test fun homePromptOpensSubscriptionOnceThenTheList() {
        // A new shop that is not activated gets the subscription prompt on home.
        saveSession(stub.addShop(JSONObject().put("name", "دکان تازه")), setupDone = false); launch()
        waitText("بعد از تایید پرداخت فعال می‌شود")
        compose.onAllNodesWithText("اشتراک و پرداخت")[0].performScrollTo().performClick()
        waitText("پلان، قیمت‌ها و پیش‌پرداخت")
        // Going home and back to More must show the list again, not the subscription screen the
        // prompt opened.
        click("خانه"); click("بیشتر"); waitText(list)
    }

    @Test fun logoutReturnsToLogin() {
        saveSession(); launch(); click("بیشتر"); row("خروج از حساب")
        waitText("خوش آمدید")
        // Logout clears the stored token; because the default is empty, a removed key also passes.
        assertEquals("", ctx.getSharedPreferences("shopyaar", Context.MODE_PRIVATE).getString("token", ""))
    }
}
