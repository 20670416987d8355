/*
 * Tests the inventory screen under More: the step buttons on rows, saving stock, adding products,
 * refused input, and how local edits survive reloads. Stock lives in the seed shop's settings as a
 * map from product id string to count. The getters below read it fresh each time, so every
 * assertion sees the stub's current state. resume() moves the activity down to STARTED and back to
 * RESUMED, which is how the tests cause a reload on resume.
 */
package com.raldavia.shopyaar

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InventoryTest : AppTestBase() {
    private val settings get() = seedShop.getJSONObject("settings")
    private val stock get() = settings.getJSONObject("stock")

    private fun openInventory() {
        saveSession(); launch(); click("بیشتر"); click("انبار"); waitText("برنج سیلا")
    }

    /**
     * Matches the exact text and scrolls into view; i picks among nodes with the same text, such
     * as the step buttons of different rows.
     */
    private fun node(text: String, i: Int = 0) = compose.onAllNodesWithText(text, false)[i].performScrollTo()

    private fun add(name: String, price: String, qty: String) {
        node("نام جنس").performTextReplacement(name)
        node("قیمت (تومان)").performTextReplacement(price)
        node("موجودی").performTextReplacement(qty)
        node("افزودن به فهرست").performClick()
    }

    /** The app leaves the screen and comes back, as when the user switches apps for a moment. */
    private fun resume() {
        scenario!!.moveToState(Lifecycle.State.STARTED); scenario!!.moveToState(Lifecycle.State.RESUMED); compose.waitForIdle()
    }

    @Test fun aResumeDuringTheFirstLoadShowsNoFalseError() {
        saveSession(); launch(); click("بیشتر")
        // The stub answers nothing while its lock is held, so the first load is still running at the resume.
        synchronized(stub) { click("انبار"); resume() }
        // Once the lock is released the first load finishes; no internet error may show, even
        // though a reload was asked for while that load was still running.
        waitText("برنج سیلا"); compose.waitForIdle()
        assertFalse(shows("انترنت نیست"))
    }

    @Test fun unsavedCountsOutliveAReloadAndSavedOnesFollowTheServer() {
        openInventory()
        node("+", 0).performClick()          // برنج سیلا 12 -> 13, not saved
        add("عدس", "250", "7")               // the add reloads the list
        waitText("جنس اضافه شد ✓"); waitText("عدس", false)
        // The row shows 13 while the stub still holds 12, so the reload after the add kept the
        // unsaved count.
        assertTrue(shows("13", false)); assertEquals(12, stock.getInt("1"))
        node("ذخیره موجودی").performClick(); waitText("ذخیره شد ✓")
        stock.put("1", 11)                   // the bot sells one after the save
        // After the save the count is no longer unsaved, so the reload shows the server's 11
        // instead of the local 13.
        resume(); waitText("11", false)
    }

    @Test fun stepButtonsChangeRowsAndSaveStoresThem() {
        openInventory()
        node("+", 0).performClick()          // برنج سیلا 12 -> 13
        node("−", 3).performClick()          // بوره stays at 0
        waitText("13", false)
        node("ذخیره موجودی").performClick()
        waitText("ذخیره شد ✓")
        assertEquals(13, settings.getJSONObject("stock").getInt("1"))
        assertEquals(0, settings.getJSONObject("stock").getInt("4"))
    }

    @Test fun addingAProductListsIt() {
        openInventory()
        add("عدس", "250", "7")
        waitText("جنس اضافه شد ✓"); waitText("عدس", false)
        // The seed has four products, so the new one sits at index 4; its stock key is its id
        // turned into a string.
        val p = settings.getJSONArray("products").getJSONObject(4)
        assertEquals("عدس", p.getString("name"))
        assertEquals(7, settings.getJSONObject("stock").getInt(p.getInt("id").toString()))
    }

    @Test fun blankNameOrNonNumberPriceSendsNothing() {
        openInventory()
        add("", "250", "3")
        waitText("نام، قیمت و موجودی را درست بنویس")
        node("نام جنس").performTextReplacement("عدس")
        // The price field is now found by its own content, 250, which stayed from the refused add.
        node("250").performTextReplacement("abc")
        node("افزودن به فهرست").performClick()
        waitText("نام، قیمت و موجودی را درست بنویس")
        // Still four products: neither refused add reached the stub.
        assertEquals(4, settings.getJSONArray("products").length())
    }
}
