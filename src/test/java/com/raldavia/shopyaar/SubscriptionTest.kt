/*
 * Drives the subscription screen of a new shop backed by the stub and checks both what the screen
 * shows and what the stub stores. The shop is added through the stub, saved as the session and
 * reached through More. Three requests (renew, bundle and a six-month prepay) are then sent one
 * after another. Each is awaited on the stub's payments array before the next is pressed, so their
 * order and count stay exact.
 */
package com.raldavia.shopyaar

import android.app.Application
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SubscriptionTest : AppTestBase() {
    private fun press(t: String) {
        // Waits until it is enabled: a button stays disabled while the last request is busy.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText(t) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(t) and isEnabled())[0].performScrollTo().performClick(); compose.waitForIdle()
    }

    @Test fun plansPricesAndPendingRequests() {
        val shop = stub.addShop(JSONObject().put("name", "دکان تازه"))
        val pays = shop.getJSONArray("payments")
        saveSession(shop); launch()
        click("بیشتر"); click("اشتراک")
        waitText("پایه", false)
        for (t in listOf(formatToman(125), formatToman(250), formatToman(300), "اشتراک فعال نیست", formatToman(1350)))
            assertTrue(t, shows(t))
        // Polls the array under the stub's lock because requests keep adding to it while the test
        // waits.
        fun sent(n: Int) = compose.waitUntil(10_000) { synchronized(stub) { pays.length() == n } }
        press("درخواست تمدید")
        waitText("ثبت شد ✓"); sent(1)
        press("بستهٔ ${fa(500)} پاسخ"); sent(2)
        press("${fa(6)} ماه"); press("درخواست پیش‌پرداخت"); sent(3)
        val sent = (0 until 3).map { pays.getJSONObject(it) }
        // Each request stores its kind and month count, and only the prepay carries the six months
        // picked just before it.
        assertEquals(listOf("renew" to 1, "bundle" to 1, "prepay" to 6), sent.map { it.getString("kind") to it.getInt("months") })
        assertTrue(sent.all { it.getString("status") == "pending" })
        press("تازه کن")
        waitText("${fa(3)} درخواست پرداخت در انتظار تایید است")
        assertTrue(shows("${fa(1)} در انتظار تایید"))
        // Sending requests leaves the shop unactivated.
        assertFalse(shop.getBoolean("activated"))
        press("پرداخت در واتس‌اپ")
        // Robolectric records the intent the button starts, so its target can be read without
        // leaving the test.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("https://wa.me/15550100000", started.dataString)
    }
}
