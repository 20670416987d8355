/*
 * Walks the setup wizard of a newly registered shop and checks what reaches the stub's stored
 * settings. openWizard registers a shop once through Api and saves its session with setup
 * unfinished. It can preset the saved step, launches only when no activity is running, and opens
 * the wizard from More. Tests then move by visible labels with type and press, confirm the current
 * step by its title, and poll the stub for the stored result.
 */
package com.raldavia.shopyaar

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class WizardTest : AppTestBase() {
    /**
     * These are the step titles in wizard order, so atStep(i) waits for titles[i] and index 7 is
     * the last step.
     */
    private val titles = listOf(
        "پیام خوش\u200cآمد", "ساعت کاری", "تخفیف", "جنس\u200cها و موجودی",
        "دستور بات", "شخصی\u200cسازی", "وصل واتس\u200cاپ", "اشتراک و پرداخت",
    )
    private lateinit var shop: JSONObject
    private val settings get() = shop.getJSONObject("settings")

    private fun type(label: String, v: String) {
        waitText(label, substring = false)
        // Only nodes that accept text match, so the field is found by its label even when the same
        // text appears elsewhere. The first match is scrolled into view before its text is
        // replaced.
        compose.onAllNodes(hasText(label) and hasSetTextAction())[0].performScrollTo().performTextReplacement(v)
    }

    private fun press(text: String) {
        waitText(text, substring = false)
        // Only clickable nodes match, and waitForIdle lets the step change settle before the next
        // wait.
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun atStep(i: Int) = waitText(titles[i], substring = false)

    /**
     * Polls a condition on stub data for up to ten seconds, reading it under the stub's lock.
     */
    private fun waitStub(cond: () -> Boolean) = compose.waitUntil(10_000) { synchronized(stub) { cond() } }

    /** A fresh shop (registered on the stub, no setup yet) opens the wizard from More. */
    private fun openWizard(savedStep: Int? = null) {
        // Registers only on the first call, so reopening within one test keeps the same shop and
        // its saved progress.
        if (!::shop.isInitialized) {
            val r = Api.post("/register", null, JSONObject("""{"shop_name":"دکان گل","owner_name":"گل","phone":"0799555111",
                "email":"gul.shop@gmail.com","password":"gul123","shop_type":"لباس"}"""))
            shop = stub.shops.getValue(r.getString("shop_id"))
            saveSession(shop, setupDone = false)
        }
        // The step is stored on the stub before the wizard is opened, so the wizard starts at that
        // step.
        savedStep?.let { settings.put("setup_step", it) }
        // An activity that is already running is kept, so a second call only reopens the wizard
        // through More.
        if (scenario == null) launch()
        click("بیشتر")
        press("راه‌اندازی دوباره")
    }

    @Test fun nextWalksAllStepsStoringFieldsAndFinishes() {
        openWizard()
        atStep(0); type("پیام خوش\u200cآمد", "سلام! خوش آمدید"); press("بعدی")
        atStep(1); type("از ساعت", "۰۹:۳۰"); press("بعدی")
        atStep(2); press("+ تخفیف تازه"); type("فیصدی تخفیف ۱", "15"); press("بعدی")
        atStep(3); type("نام جنس", "چای"); type("قیمت (افغانی)", "120"); type("تعداد موجود", "5")
        press("+ افزودن جنس"); waitText("موجود: ۵"); press("بعدی")
        atStep(4); type("دستور بات", "فقط نقد"); press("بعدی")
        atStep(5); type("نام بات", "یار"); press("بعدی")
        atStep(6); press("بعدی")
        atStep(7); press("تمام شد")
        waitText("خانه", substring = false)
        waitStub { settings.optBoolean("setup_done") }
        assertEquals("سلام! خوش آمدید", settings.getString("greeting"))
        // Persian digits typed into the field come back stored as 09:30.
        assertEquals("09:30", settings.getJSONObject("active_hours").getString("start"))
        assertEquals(15, settings.getJSONArray("discount_percents").getInt(0))
        val p = settings.getJSONArray("products").getJSONObject(0)
        assertEquals(listOf("چای", 120L, 5), listOf(p.getString("name"), p.getLong("price"), p.getInt("qty")))
        assertEquals("فقط نقد", settings.getString("instructions"))
        assertEquals("یار", settings.getString("bot_name"))
        assertEquals(7, settings.getInt("setup_step"))
    }

    @Test fun reopeningResumesAtSavedStepWithStoredFields() {
        openWizard()
        atStep(0); type("پیام خوش\u200cآمد", "درود"); press("بعدی")
        atStep(1); press("بعدی")
        atStep(2)
        waitStub { settings.optInt("setup_step") == 2 }
        // Closing the activity and clearing scenario makes the next openWizard launch afresh. The
        // wizard is then rebuilt and must resume from what was saved.
        scenario?.close(); scenario = null
        openWizard()
        atStep(2)
        press("قبلی"); atStep(1)
        press("قبلی"); atStep(0)
        waitText("درود")
    }

    @Test fun badHourShowsMessageAndStays() {
        openWizard(savedStep = 1)
        atStep(1); type("تا ساعت", "8h"); press("بعدی")
        waitText("ساعت را مثل 08:00 بنویس")
        assertTrue(shows(titles[1], substring = false))
        assertFalse(settings.has("active_hours"))
        // Always open skips the check.
        compose.onAllNodes(isToggleable())[0].performClick()
        press("بعدی"); atStep(2)
        waitStub { settings.has("active_hours") }
        // The hours sent in the always-open case are marked as not enabled.
        assertFalse(settings.getJSONObject("active_hours").getBoolean("enabled"))
    }

    @Test fun skipSavesOnlyProgress() {
        openWizard()
        atStep(0); type("پیام خوش\u200cآمد", "نباید ذخیره شود"); press("رد کن")
        atStep(1)
        waitStub { settings.optInt("setup_step") == 1 }
        assertFalse(settings.has("greeting"))
    }

    @Test fun lastStepPaysGoesHomeBackAndCancel() {
        openWizard(savedStep = 7)
        atStep(7)
        compose.onAllNodes(isToggleable())[0].performClick()
        press("درخواست پرداخت")
        waitStub { shop.getJSONArray("payments").length() == 1 }
        assertEquals("pending", shop.getJSONArray("payments").getJSONObject(0).getString("status"))
        press("رفتن به خانه")
        waitText("خانه", substring = false)
        click("بیشتر"); press("راه‌اندازی دوباره")
        atStep(7); press("قبلی"); atStep(6)
        // Leaving the wizard early from step 6 keeps that step saved for the next opening.
        press("رد کردن راه‌اندازی")
        waitText("خانه", substring = false)
        waitStub { settings.optInt("setup_step") == 6 }
    }
}
