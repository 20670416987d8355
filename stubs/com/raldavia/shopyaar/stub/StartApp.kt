/*
 * README's start command: starts the backend stand-in (stubs/seed.json), points the app at it and
 * starts MainActivity under Robolectric, the host here, then prints the texts the first screen shows.
 *   mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dsession=1]
 * With -Dsession=1 the seed shop's session is saved first, so the app opens on the main tabs.
 */
package com.raldavia.shopyaar.stub

import android.content.Context
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.raldavia.shopyaar.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val stub = StubServer.fromSeedFile()
        System.setProperty("shopyaar.api", stub.start())
        if (System.getProperty("session") == "1") {
            val shop = stub.shops.values.first()
            ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("shopyaar", Context.MODE_PRIVATE)
                .edit().putString("shop_id", shop.optString("id")).putString("token", shop.optString("token"))
                .putString("setup_done", "1").putString("activated", if (shop.optBoolean("activated")) "1" else "0").commit()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Lets the first screen's loads from the stub arrive (no spinner left) before it is read.
            val spinner = SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)
            runCatching { compose.waitUntil(10_000) { compose.onAllNodes(spinner, true).fetchSemanticsNodes().isEmpty() } }
            val texts = mutableListOf<String>()
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                n.children.forEach { walk(it) }
            }
            walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("== The first screen shows:")
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        }
        stub.stop()
    }
}
