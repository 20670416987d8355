/*
 * Walks the chats tab for the signed-in seed shop: the order of the list, where the voice-note
 * button sits, one conversation with its text, timestamp and voice note, and the way back to the
 * list. Audio playback is faked with Robolectric's ShadowMediaPlayer, which is told about a data
 * source before the app plays it and later made to throw for the same source.
 */
package com.raldavia.shopyaar

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import java.io.IOException
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class ChatsTest : AppTestBase() {
    /**
     * Top edge of the first node with this text, in root coordinates; a smaller value lies higher
     * on the screen.
     */
    private fun top(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot.top

    @Test fun chatListConversationVoiceNoteAndBack() {
        saveSession(); launch()
        click("گفتگوها")
        waitText("93766777888")
        assert(top("93788333444") < top("93766777888"))  // latest message first
        // The mic button shows whole above the bottom bar, and a tap on it stays on the chats tab.
        val mic = compose.onNodeWithContentDescription("پیام صوتی")
        // The bottom of the mic must not pass the top of the bottom bar, which is found as the
        // parent of the home tab's label.
        assert(mic.fetchSemanticsNode().boundsInRoot.bottom <= compose.onNodeWithText("خانه").onParent().fetchSemanticsNode().boundsInRoot.top)
        mic.performClick(); compose.waitForIdle()
        assert(shows("پیام‌های مشتری‌ها") && shows("93766777888"))
        // The media base is the stub address with its API path cut off, and the voice file path is
        // appended to it.
        val audio = DataSource.toDataSource(System.getProperty("shopyaar.api")!!.substringBefore("/api/app") + "/media/1/maryam-1.wav")
        // Registers a length of 60 000 ms and no preparation delay for this source.
        ShadowMediaPlayer.addMediaInfo(audio, ShadowMediaPlayer.MediaInfo(60_000, 0))
        click("93788333444")
        waitText("دو دانه روغن آفتاب‌گردان می‌خواهم")
        val at = seedShop.getJSONArray("chats").getJSONObject(1).getJSONArray("messages").getJSONObject(2).optString("at")
        // The message time is its stored ISO text cut to its first 16 characters (date, the T,
        // hours and minutes), with the T turned into a space and then passed through faNum.
        assert(shows("سلام مریم جان!") && shows("${fa(4)} ثانیه") && shows(faNum(at.take(16).replace("T", " "))))
        click("▶ پخش"); waitText("توقف")
        click("توقف")
        // From now on this source throws, so the next play must show the exception's message as
        // the error.
        ShadowMediaPlayer.addException(audio, IOException("پخش نشد"))
        click("▶ پخش"); waitText("پخش نشد")
        click("‹ 93788333444")
        waitText("93766777888")
    }
}
