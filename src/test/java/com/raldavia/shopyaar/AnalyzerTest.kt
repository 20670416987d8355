/*
 * Compose UI tests of the analyzer screen, run against the stub server provided by AppTestBase.
 * Each test stores a session, launches the app, waits for the home screen and taps the analyzer
 * tab. Some tests change seedShop's settings in place and then check which Persian labels appear;
 * others stop the stub to test the network error path. The last test calls the fallback loader
 * directly, without the UI.
 */
package com.raldavia.shopyaar

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.URI
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AnalyzerTest : AppTestBase() {
    private val settings get() = seedShop.getJSONObject("settings")
    /**
     * A getter, so every read fetches a fresh report from the stub.
     */
    private val report get() = Api.get("/1/behaviour", seedShop.optString("token"))

    /**
     * Scrolls to the first match before clicking, so it also works for labels below the fold.
     */
    private fun press(t: String) {
        waitText(t, false); compose.onAllNodesWithText(t)[0].performScrollTo().performClick(); compose.waitForIdle()
    }

    private fun openAnalyzer(shop: JSONObject = seedShop) {
        saveSession(shop); launch(); waitText("خانه", false); click("تحلیل")
    }

    @Test fun reportShowsFiguresAndChosenCardsAndGoesToChats() {
        val r = report
        openAnalyzer()
        waitText(r.getString("summary_text"))
        for (t in listOf("تازه (۷ روز)", "برگشتی (۷ روز)", "سفارش ۷ روز", "رفتن به گفتگوها", "مریم", "نجیب"))
            assertTrue(t, shows(t))
        settings.put("analyzer_scores", JSONArray().put("orders"))
        // Going to the chats tab and back reloads the analyzer, so the new analyzer_scores take
        // effect: with only "orders" set, the new-customer card and the go-to-chats link
        // disappear.
        click("گفتگوها"); click("تحلیل")
        waitText("سفارش ۷ روز")
        assertFalse(shows("تازه (۷ روز)") || shows("رفتن به گفتگوها"))
        settings.put("analyzer_scores", JSONArray().put("unanswered"))
        click("گفتگوها"); click("تحلیل")
        press("رفتن به گفتگوها")
        waitText("پیام‌های مشتری‌ها")
    }

    @Test fun analysisOffShowsNotice() {
        settings.put("analyzer_enabled", false)
        openAnalyzer()
        waitText("تحلیل خاموش است")
        assertFalse(shows("سفارش ۷ روز"))
    }

    @Test fun noReportShowsFallbackWithNote() {
        val shop = stub.addShop(JSONObject().put("name", "دکان تازه"))
        openAnalyzer(shop)
        waitText("داده‌های تازه نرسیده است")
        assertTrue(shows("سفارش ۷ روز") && shows("۰ — کسی منتظر جواب نیست"))
    }

    @Test fun networkErrorShowsRetryWhichReloads() {
        // The port is read before the stub stops, so the stub restarts on the same address the app
        // calls.
        val port = URI(System.getProperty("shopyaar.api")).port
        val summary = report.getString("summary_text")
        saveSession(); launch(); waitText("خانه", false)
        stub.stop()
        click("تحلیل")
        waitText("انترنت نیست")
        stub.start(port)
        click("دوباره کوشش")
        waitText(summary)
        assertFalse(shows("انترنت نیست"))
    }

    /** The fallback report: lost = the customer spoke last, over two days ago (نجیب, not مریم); orders of seven days. */
    @Test fun fallbackMarksOldUnansweredChatsLost() {
        // An order older than the seven days does not count in orders7d.
        seedShop.getJSONArray("orders").put(JSONObject().put("id", 99).put("created_at", LocalDate.now().minusDays(9).toString() + " 10:00"))
        val f = runBlocking { loadBehaviourFallback("1", seedShop.optString("token")) }
        assertEquals(listOf("93777555666"), f.lost.map { it.waId })
        // orders7d stays 4 even with the extra order, because that order is nine days old.
        assertTrue(f.fromFallback && f.unansweredCount == 2 && f.orders7d == 4 && f.customers7d == 4)
    }
}
