/*
 * Tests the profile screen under More for the seed shop: stored fields, saving names, the password
 * rules, email and phone changes confirmed by code, and the photo upload. The stub keeps a log,
 * and codeFor reads the code from the newest matching line so the test can type the real code. The
 * photo test feeds a PNG through Robolectric's content resolver and answers the image picker's
 * activity result by hand.
 */
package com.raldavia.shopyaar

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProfileTest : AppTestBase() {
    private fun open() { saveSession(); launch(); click("بیشتر"); click("پروفایل"); waitText("noor.market@gmail.com") }

    /**
     * Matches only editable fields, so a label shown elsewhere with the same text is skipped.
     */
    private fun type(label: String, v: String) =
        compose.onAllNodes(hasSetTextAction() and hasText(label))[0].performScrollTo().performTextReplacement(v)

    /**
     * i chooses among buttons with the same text; the email and phone cards each have a send-code
     * button.
     */
    private fun press(t: String, i: Int = 0) {
        compose.onAllNodes(hasClickAction() and hasText(t))[i].performScrollTo().performClick(); compose.waitForIdle()
    }

    /**
     * Finds the newest log line containing this kind followed by an arrow, and takes its last six
     * characters as the code.
     */
    private fun codeFor(kind: String) = stub.log.last { "($kind ->" in it }.takeLast(6)

    @Test fun showsStoredFieldsAndSavesNames() {
        open()
        for (t in listOf("سوپرمارکت نور", "احمد ولی", "0700123456", "خوراکه‌فروشی", "+93 700 123 456")) waitText(t)
        type("نام دکان", "دکان نو"); type("نام صاحب دکان", "ولی")
        press("ذخیره کن"); waitText("نام ذخیره شد ✓")
        assertEquals("دکان نو", seedShop.getString("name")); assertEquals("ولی", seedShop.getString("owner_name"))
    }

    @Test fun passwordRulesThenAGoodChangeIsTheNextLogin() {
        open()
        // Each row holds the current password, the new one and its repeat, with the message
        // expected. The first three rows fail the length rule, the match rule and the
        // current-password check in turn, and the last row succeeds.
        for ((pw, msg) in listOf(
            listOf("noor1234", "abc12", "abc12") to "حداقل ۶ حرف باشد",
            listOf("noor1234", "abc123", "abc124") to "رمز تازه و تکرارش یکی نیست",
            listOf("wrong1", "abc123", "abc123") to "رمز فعلی درست نیست",
            listOf("noor1234", "abc123", "abc123") to "رمز عوض شد ✓",
        )) {
            type("رمز فعلی", pw[0]); type("رمز تازه (حداقل ۶ حرف)", pw[1]); type("تکرار رمز تازه", pw[2])
            press("رمز را عوض کن"); waitText(msg)
        }
        // A login through the API with the new password must return the seed shop's id.
        val r = Api.post("/login", null, JSONObject().put("phone", "0700123456").put("password", "abc123"))
        assertEquals("1", r.getString("shop_id"))
    }

    @Test fun emailAndPhoneChangeByCodeFromTheLogAndBadCodesAreRefused() {
        open()
        // The email card's send-code button is the second match; the phone card's is the first.
        type("ایمیل تازه (Gmail)", "new.noor@gmail.com"); press("کد بفرست", 1); waitText("آن را اینجا بنویس")
        // Five digits fail the length check, a wrong six-digit code is refused, and the code from
        // the log succeeds.
        for ((code, msg) in listOf("12345" to "کد ۶ عددی را بنویس", "000000" to "کد درست نیست", codeFor("email") to "عوض شد ✓")) {
            type("کد ۶ عددی", code); press("تایید کن"); waitText(msg)
            // The note shows in the e-mail card itself, the last card, below its field.
            val field = compose.onAllNodes(hasSetTextAction() and hasText("ایمیل تازه (Gmail)"))[0].fetchSemanticsNode().positionInRoot.y
            assertTrue(msg, compose.onAllNodesWithText(msg, true).fetchSemanticsNodes().any { it.positionInRoot.y > field })
        }
        waitText("new.noor@gmail.com")
        type("شمارهٔ تازه (مثل 0700123456)", "0700999888"); press("کد بفرست", 0); waitText("آن را اینجا بنویس")
        type("کد ۶ عددی", codeFor("phone")); press("تایید کن"); waitText("عوض شد ✓")
        assertEquals("new.noor@gmail.com", seedShop.getString("email")); assertEquals("0700999888", seedShop.getString("phone"))
        waitText("0700999888")
    }

    @Test fun pickedPhotoUploadsAndShowsAndRemovingClearsIt() {
        open()
        val uri = Uri.parse("content://test/shop.png")
        // A 40×30 PNG goes in, while the stored photo must be a JPEG data URL.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(png) }
        press("عکس را بزن تا عوض شود")
        scenario!!.onActivity { a ->
            val s = shadowOf(a)
            // Hands the picked uri back to the activity-result request that the photo tap started,
            // as a picker would.
            s.receiveResult(s.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        waitText("عکس ذخیره شد ✓")
        assertTrue(seedShop.getString("photo").startsWith("data:image/jpeg;base64,"))
        fun photos() = compose.onAllNodesWithContentDescription("عکس پروفایل").fetchSemanticsNodes().size
        // One node with the photo description appears once the picture shows; removing the photo
        // must drop that node and empty the stub's photo field.
        compose.waitUntil(10_000) { photos() == 1 }
        press("حذف عکس")
        compose.waitUntil(10_000) { photos() == 0 && seedShop.getString("photo").isEmpty() }
    }
}
