/*
 * Checks the WhatsApp connect step of the setup wizard, and the plain helpers behind its
 * pairing-code path. A new shop saved at setup step 6 reaches the wizard through the rerun-setup
 * row. The test then follows the panel link, a refused and an accepted pairing request, copying
 * the code, a lost session and finally a working one. The stub's shop JSON is read and written
 * directly, so the app's next request sees each change.
 */
package com.raldavia.shopyaar

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ConnectTest : AppTestBase() {
    private fun press(t: String) {
        waitText(t, false)
        compose.onAllNodes(hasText(t) and hasClickAction())[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    /**
     * Matches the editable field by its label and set-text action, so other text with the same
     * words is not picked.
     */
    private fun phone(v: String) =
        compose.onAllNodes(hasText("شمارهٔ واتس‌اپ") and hasSetTextAction())[0].performScrollTo().performTextReplacement(v)

    @Test fun wizardStepConnectsByPageOrPairingCode() {
        // A new shop whose stored setup step is 6 and whose setup is not done; rerunning setup
        // opens the wizard on the step that shows the connect options.
        val shop = stub.addShop(JSONObject().put("name", "دکان تازه").put("settings", JSONObject().put("setup_step", 6)))
        saveSession(shop, setupDone = false); launch()
        click("بیشتر"); press("راه‌اندازی دوباره")
        waitText("با مربع", false)
        assertTrue(shows("با کود", false) && shows("واتس‌اپ وصل نیست"))
        press("باز کردن صفحهٔ وصل کردن")
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // Only the prefix up to the k parameter is checked; its value is not.
        assertTrue(started.dataString!!.startsWith("https://panel.example/shopyaar/panel/${shop.getString("id")}/connect?k="))

        press("با کود")
        phone("12ab"); press("کود بگیر")
        waitText("شماره درست نیست")
        // An invalid number is refused before any request is sent, so the stub's shop gains no
        // pairing record.
        assertFalse(shop.has("pairing"))
        phone("93700123456"); press("کود بگیر")
        // Reads under the stub's lock, the lock the stub holds while it answers a request.
        compose.waitUntil(10_000) { synchronized(stub) { shop.has("pairing") } }
        val code = shop.getJSONObject("pairing").getString("code")
        assertEquals("93700123456", shop.getJSONObject("pairing").getString("phone"))
        waitText(code, false)
        press("کاپی")
        val clip = ApplicationProvider.getApplicationContext<Application>().getSystemService(ClipboardManager::class.java)!!
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text.toString())

        // With no session on the stub, the next code request fails with the text telling the user
        // to open the connect page.
        shop.put("waha_status", "no_session")
        press("کود تازه بگیر")
        waitText("وصل تازه بساز — صفحهٔ وصل کردن را باز کن")

        shop.put("waha_status", "working")
        // Stepping back and forward reloads the step, which now reads the working status and hides
        // the code options.
        press("قبلی"); press("بعدی")
        waitText("واتس‌اپ وصل است ✓")
        assertFalse(shows("با مربع", false))
    }

    @Test fun phoneRulesAndErrorTexts() {
        // Spaces, the plus sign, brackets and dashes drop out, and Persian digits become ASCII
        // digits.
        assertEquals("93700123456", normalizePhoneForCode(" +93 (700) 123-456"))
        assertEquals("93700123456", normalizePhoneForCode("۹۳۷۰۰۱۲۳۴۵۶"))
        // An empty input, one too short, one too long and one with a dot each give null; the input
        // is passed as the assertion message, so a failure names it.
        for (bad in listOf("", "1234567", "1234567890123456", "93.700123456")) assertEquals(bad, null, normalizePhoneForCode(bad))
        fun dari(code: Int, msg: String) = pairingCodeErrorDari(Api.ApiError(code, msg))
        // The status decides the text: 403 wins even with a bad_phone message, 0 means no
        // internet, 400 with bad_phone names the number, 502 means the code was not fetched, and
        // other statuses get a general retry text.
        assertEquals("نشد — دوباره داخل شو", dari(403, "bad_phone"))
        assertEquals("انترنت نیست", dari(0, "x"))
        assertTrue(dari(400, "bad_phone").startsWith("شماره درست نیست"))
        assertEquals("کود گرفته نشد — دوباره کوشش کن", dari(502, "waha_http_502"))
        assertEquals("خطا شد، دوباره کوشش کن", dari(500, "boom"))
    }
}
