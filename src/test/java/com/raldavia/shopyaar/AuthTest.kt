/*
 * Drives the sign-up, login and guidebook screens from a launch with no saved session, and checks
 * both what the screens show and what reaches the stub server. The private helpers type into a
 * field found by its exact label, press the first clickable node with exactly that text after
 * scrolling it into view, and fill every sign-up field before choosing a shop type. Each test
 * starts on the welcome screen, so the order of presses inside a test follows the screen flow and
 * cannot be reshuffled.
 */
package com.raldavia.shopyaar

import android.app.Application
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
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

class AuthTest : AppTestBase() {
    /**
     * Replaces the whole content of the field rather than appending to it, so a later step can
     * overwrite a value that an earlier step set.
     */
    private fun type(label: String, v: String) =
        compose.onAllNodesWithText(label, substring = false)[0].performScrollTo().performTextReplacement(v)

    private fun press(text: String) {
        waitText(text, substring = false)
        // Matching on both the text and a click action skips plain labels with the same words, so
        // the button is pressed rather than a heading.
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performScrollTo().performClick()
        compose.waitForIdle()
    }

    private fun fillRegister(phone: String) {
        type("نام دکان", "دکان گل"); type("نام صاحب دکان", "گل‌آغا"); type("شماره تلفن", phone)
        type("ایمیل (فقط gmail)", "gul.shop@gmail.com"); type("رمز عبور", "gul123"); type("تکرار رمز عبور", "gul123")
        // The shop type is chosen with a button, not typed; the sign-up test later checks that the
        // stub stored exactly this type.
        press("لباس")
    }

    private fun landsOnMain() { for (t in listOf("خانه", "سفارش‌ها", "بیشتر")) waitText(t, substring = false) }

    @Test fun registerLandsOnMainTabs() {
        launch()
        press("شروع با ثبت‌نام")
        fillRegister("0799 555-111")
        press("ثبت‌نام کن")
        landsOnMain()
        // Passes only if some stored shop has the number without the space and dash that were
        // typed, together with the chosen type.
        assertTrue(stub.shops.values.any { it.optString("phone") == "0799555111" && it.optString("shop_type") == "لباس" })
    }

    @Test fun loginAfterRestartOpensMainTabs() {
        // Registers through the API before launch, so the account exists on the server while the
        // app holds no session and starts on the welcome screen.
        Api.post("/register", null, JSONObject("""{"shop_name":"دکان گل","owner_name":"گل","phone":"0799555111",
            "email":"gul.shop@gmail.com","password":"gul123","shop_type":"لباس"}"""))
        launch()
        press("قبلاً حساب دارم — ورود")
        type("شماره تلفن", "0799555111"); type("رمز عبور", "gul123")
        press("ورود")
        landsOnMain()
    }

    @Test fun registerChecksRunInOrderAndSendNothing() {
        launch()
        press("شروع با ثبت‌نام")
        // Each pair is an edit to the form and the error that must show after it. The edits build
        // on each other: each step fixes only the field the previous error named and leaves the
        // next one wrong. The number in Persian digits must pass the phone check, because the next
        // error is about the email.
        val steps = listOf<Pair<() -> Unit, String>>(
            {} to "نام دکان را بنویس",
            { type("نام دکان", "دکان گل") } to "نام صاحب دکان را بنویس",
            { type("نام صاحب دکان", "گل"); type("شماره تلفن", "12-34") } to "شماره تلفن درست نیست",
            { type("شماره تلفن", "۰۷۹۹۵۵۵۱۱۱"); type("ایمیل (فقط gmail)", "gul@yahoo.com") } to "ایمیل باید gmail باشد",
            { type("ایمیل (فقط gmail)", "gul.shop@gmail.com"); type("رمز عبور", "12345") } to "رمز عبور کم از کم ۶ حرف باشد",
            { type("رمز عبور", "123456"); type("تکرار رمز عبور", "123457") } to "رمز عبور و تکرارش یکی نیست",
            { type("تکرار رمز عبور", "123456") } to "نوع دکان را انتخاب کن",
        )
        for ((fill, message) in steps) {
            fill(); press("ثبت‌نام کن"); waitText(message, substring = false)
        }
        // Only the seed shop exists, so none of the refused submits reached the server as a
        // registration.
        assertEquals(1, stub.shops.size)
        // All checks pass but the phone is the seed shop's: the server's refusal is shown.
        type("شماره تلفن", "0700123456"); press("لباس"); press("ثبت‌نام کن")
        waitText("این شماره قبلاً ثبت شده")
        assertEquals(1, stub.shops.size)
    }

    @Test fun wrongPasswordAndBadPhoneStayOnLoginAndForgotOpensWhatsApp() {
        launch()
        press("قبلاً حساب دارم — ورود")
        // A plus sign inside the number makes the local phone check refuse it before any login
        // request is sent.
        type("شماره تلفن", "0700+12345"); type("رمز عبور", "noor1234")
        press("ورود")
        waitText("شماره تلفن درست نیست", substring = false)
        type("شماره تلفن", "0700123456"); type("رمز عبور", "wrong-pass")
        press("ورود")
        waitText("شماره تلفن یا رمز عبور درست نیست")
        assertFalse(shows("سفارش‌ها"))
        press("رمز عبورت یادت رفت؟")
        // Robolectric records the intent that the forgotten-password link starts instead of
        // opening anything; its host shows that it targets WhatsApp's link domain.
        val started = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals("wa.me", started.data?.host)
    }

    @Test fun guidebookPagesThroughAndReturns() {
        launch()
        press("کتابچهٔ راهنما")
        // Moving forward and back between pages, and following a link within page two, must each
        // land on the expected page heading; finishing or going back returns to the welcome
        // screen.
        waitText("۱. شروع")
        press("بعدی")
        waitText("۲. تنظیمات و قوانین")
        press("بیشتر ›")
        waitText("شیوهٔ پیگیری")
        press("قبلی")
        waitText("۱. شروع")
        press("بعدی"); press("بعدی")
        waitText("۳. کار روزانه و اشتراک")
        press("تمام شد")
        waitText("خوش آمدید")
        press("کتابچهٔ راهنما")
        press("برگشت")
        waitText("خوش آمدید")
    }
}
