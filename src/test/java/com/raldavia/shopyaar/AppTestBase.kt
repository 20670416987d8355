/*
 * Base of the app's tests: a fresh stub server (stubs/seed.json) for each test, the app pointed at it
 * through "shopyaar.api", and MainActivity started the way a user starts it, with or without a saved
 * session. Screens are read through the Compose test rule.
 */
package com.raldavia.shopyaar

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldavia.shopyaar.stub.StubServer
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
abstract class AppTestBase {
    @get:Rule val compose = createEmptyComposeRule()
    lateinit var stub: StubServer
    var scenario: ActivityScenario<MainActivity>? = null
    val ctx: Context get() = ApplicationProvider.getApplicationContext()

    /** The seed's shop: activated, set up, with chats, orders and products. */
    val seedShop: JSONObject get() = stub.shops.getValue("1")

    @Before fun startStub() {
        stub = StubServer.fromSeedFile()
        System.setProperty("shopyaar.api", stub.start())
    }

    @After fun stopStub() {
        scenario?.close()
        stub.stop()
        System.clearProperty("shopyaar.api")
    }

    /** Saves a session as a login does, so the app starts on the main tabs. */
    fun saveSession(shop: JSONObject = seedShop, setupDone: Boolean = true) {
        ctx.getSharedPreferences("shopyaar", Context.MODE_PRIVATE).edit()
            .putString("shop_id", shop.optString("id")).putString("token", shop.optString("token"))
            .putString("setup_done", if (setupDone) "1" else "0")
            .putString("activated", if (shop.optBoolean("activated")) "1" else "0").commit()
    }

    fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }

    /** Waits until a node with this text (or containing it) shows. */
    fun waitText(text: String, substring: Boolean = true, timeout: Long = 10_000) {
        compose.waitUntil(timeout) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    }

    fun click(text: String, substring: Boolean = false) {
        waitText(text, substring)
        // Scrolled into view first where it lies in a scrolling list; a tap off the screen hits nothing.
        compose.onAllNodesWithText(text, substring)[0].apply { runCatching { performScrollTo() } }.performClick()
        compose.waitForIdle()
    }

    fun shows(text: String, substring: Boolean = true) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
}
