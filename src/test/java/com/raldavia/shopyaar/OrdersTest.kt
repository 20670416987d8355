package com.raldavia.shopyaar

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class OrdersTest : AppTestBase() {
    private fun order(id: String) = (0 until seedShop.getJSONArray("orders").length())
        .map { seedShop.getJSONArray("orders").getJSONObject(it) }.first { it.optString("id") == id }

    private fun openOrders() { saveSession(); launch(); waitText("سفارش امروز"); click("سفارش‌ها") }

    @Test fun ordersListOpenAndMoveThroughCodSteps() {
        openOrders()
        waitText("برنج سیلا × ${fa(1)}")
        assert(shows("1001 • ثبت شد") && shows("1004 • پول رسید"))
        for ((button, status) in listOf("تایید" to "confirmed", "پیکت راه افتاد" to "delivered", "پول رسید" to "paid")) {
            click("فرید"); waitText("مشتری: فرید")
            click(button, substring = true)
            compose.waitUntil(10_000) { order("1001").optString("status") == status }
            waitText("1001 • ${orderStatusLabel(status)}")
        }
        click("فرید"); waitText("آدرس تحویل: کارته سه، کابل")
        assertFalse(shows("💵"))  // paid: no further step
    }

    @Test fun invoiceFromPanelElseBuiltLocally() {
        openOrders()
        click("فرید"); click("🧾 فاکتور")
        waitText("🧾 فاکتور — سوپرمارکت نور")
        order("1001").put("id", "gone")  // the panel no longer finds it
        click("🧾 فاکتور")
        waitText("✅ سفارش شما ثبت شد!")
    }

    @Test fun refusedMoveIsReportedAndExpiredTokenReturnsToLogin() {
        openOrders()
        click("فرید"); waitText("مشتری: فرید")
        order("1001").put("status", "paid")
        click("تایید")
        waitText("این تغییر وضعیت برای این سفارش ممکن نیست")
        assertEquals("paid", order("1001").optString("status"))
        seedShop.put("token", "expired")
        click("تایید")
        waitText("حساب پیدا نشد — یک حساب تازه بساز")
    }
}
