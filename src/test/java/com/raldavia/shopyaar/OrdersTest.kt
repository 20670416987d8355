/*
 * Tests the orders tab for the seed shop: the list, moving a cash-on-delivery order through its
 * statuses, the invoice, a refused status change and an expired token. order() reads an order
 * straight from the stub's JSON, so assertions see what the server stored, and the tests can
 * change stub data between taps.
 */
package com.raldavia.shopyaar

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollTo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class OrdersTest : AppTestBase() {
    /**
     * Reads the array again on each call and throws NoSuchElementException if no order has this
     * id.
     */
    private fun order(id: String) = (0 until seedShop.getJSONArray("orders").length())
        .map { seedShop.getJSONArray("orders").getJSONObject(it) }.first { it.optString("id") == id }

    /** Clicks a node after scrolling it into view, through its click action (a snackbar may lie over it). */
    private fun tap(text: String, substring: Boolean = false) {
        waitText(text, substring)
        compose.onAllNodesWithText(text, substring)[0].performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
    }

    private fun openOrders() { saveSession(); launch(); waitText("سفارش امروز"); click("سفارش‌ها") }

    @Test fun ordersListOpenAndMoveThroughCodSteps() {
        openOrders()
        waitText("برنج سیلا × ${fa(1)}")
        assert(shows("1001 • ثبت شد") && shows("1002 • تایید شد"))
        // Each button moves the order one step; the wait confirms that the stub stored the new
        // status before the list label is checked.
        for ((button, status) in listOf("تایید" to "confirmed", "پیکت راه افتاد" to "delivered", "پول رسید" to "paid")) {
            tap("فرید"); waitText("مشتری: فرید")
            tap(button, substring = true)
            compose.waitUntil(10_000) { order("1001").optString("status") == status }
            waitText("1001 • ${orderStatusLabel(status)}")
        }
        tap("فرید"); waitText("آدرس تحویل: کارته سه، کابل")
        assertFalse(shows("💵"))  // paid: no further step
    }

    @Test fun invoiceFromPanelElseBuiltLocally() {
        openOrders()
        tap("فرید"); tap("🧾 فاکتور")
        waitText("🧾 فاکتور — سوپرمارکت نور")
        // With its id changed, the panel's invoice lookup fails, so the app has to build the
        // invoice itself.
        order("1001").put("id", "gone")  // the panel no longer finds it
        tap("🧾 فاکتور")
        waitText("✅ سفارش شما ثبت شد!")
    }

    @Test fun refusedMoveIsReportedAndExpiredTokenReturnsToLogin() {
        openOrders()
        tap("فرید"); waitText("مشتری: فرید")
        // The stub now holds paid while the screen still offers confirm, so the server refuses the
        // move.
        order("1001").put("status", "paid")
        tap("تایید")
        waitText("این تغییر وضعیت برای این سفارش ممکن نیست")
        assertEquals("paid", order("1001").optString("status"))
        // The app's saved token no longer matches, so the next request is rejected and the app
        // returns to login.
        seedShop.put("token", "expired")
        tap("تایید")
        waitText("حساب پیدا نشد — یک حساب تازه بساز")
    }
}
