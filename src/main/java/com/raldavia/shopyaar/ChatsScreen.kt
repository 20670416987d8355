/*
 * The Chats tab. With no chat open it lists the shop's customer chats (GET /{shop}/chats); a
 * tapped chat is opened and its messages (GET /{shop}/chats/{wa_id}/messages) are shown as
 * bubbles through ConversationItemContent, voice notes playing through VoiceNoteRow. Back returns
 * to the list. The open chat and a reload counter key one LaunchedEffect that fetches whichever
 * is shown on the IO dispatcher; failures go to an error banner whose retry bumps the counter.
 */
package com.raldavia.shopyaar

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * At most 100 chats are requested. A reply with no "chats" array gives an empty list. Missing
 * fields come back as "" and 0 from org.json's opt getters.
 */
fun fetchChats(shopId: String, token: String): List<ChatItem> {
    val arr = Api.get("/$shopId/chats?limit=100", token).optJSONArray("chats")
    // When arr is null the range is 0 until 0, so nothing is mapped. Slots that are not objects
    // are dropped by mapNotNull.
    return (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr?.optJSONObject(i) }.map {
        ChatItem(it.optString("wa_id"), it.optString("last_text"), it.optString("updated_at"), it.optInt("count"))
    }
}

/** A message from the customer counts as incoming; every other direction is the shop's side. */
fun parseMsg(o: JSONObject) = Msg(
    out = !isUnansweredDirection(o.optString("direction")),
    text = o.optString("text"),
    at = o.optString("at"),
    audioUrl = o.optString("audio_url"),
    durationSec = o.optInt("duration_sec"),
    mediaType = o.optString("media_type").ifBlank { "text" },
)

/**
 * waId is URI-encoded so characters such as '+' or '/' stay inside a single path segment.
 */
fun fetchChatMessages(shopId: String, token: String, waId: String): List<Msg> {
    val arr = Api.get("/$shopId/chats/${Uri.encode(waId)}/messages", token).optJSONArray("messages")
    // Each object is turned into a Msg by parseMsg; entries that are not objects are skipped.
    return (0 until (arr?.length() ?: 0)).mapNotNull { i -> arr?.optJSONObject(i)?.let(::parseMsg) }
}

@Composable
fun ChatsScreen(shopId: String, token: String) {
    val chats = remember { mutableStateOf<List<ChatItem>>(emptyList()) }
    val msgs = remember { mutableStateOf<List<Msg>>(emptyList()) }
    // null means the list is shown; any other value is the wa_id of the open chat.
    val open = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    // Passed with error to ErrorItem, so a retry can start the effect again for whichever view is
    // shown.
    val reload = remember { mutableStateOf(0) }

    // A change to either key cancels the running load and starts a new one. Opening a chat, going
    // back to the list, or bumping reload each fetch anew.
    LaunchedEffect(open.value, reload.value) {
        loading.value = true
        error.value = ""
        // Read once, so this run keeps working on the view it was started for.
        val wa = open.value
        try {
            // The list branch leaves msgs untouched; the next chat opened clears them itself.
            if (wa == null) chats.value = withContext(Dispatchers.IO) { fetchChats(shopId, token) }
            else {
                // Cleared before the fetch so the previous chat's bubbles never show under the new
                // chat's header while it loads.
                msgs.value = emptyList()
                msgs.value = withContext(Dispatchers.IO) { fetchChatMessages(shopId, token, wa) }
            }
        } catch (e: CancellationException) {
            // Replaced by the load of the chat or list now shown, which sets the state itself.
            throw e
        } catch (e: Api.ApiError) {
            // A server error shows its own message, or a general one when it has none.
            error.value = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            // Any failure that is not an ApiError is shown as no internet.
            error.value = "انترنت نیست"
        }
        // Reached after success or a handled error. A cancelled run rethrows before this line and
        // leaves loading to the run that replaced it.
        loading.value = false
    }

    val wa = open.value
    // Registered only while a chat is open. On the list, system back passes to whatever handler
    // sits above this screen.
    if (wa != null) BackHandler { open.value = null }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (wa == null) item { ScreenTitle("گفتگوها", "پیام‌های مشتری‌ها") }
        else item {
            // The pill shows the open chat's wa_id and returns to the list when tapped.
            Box(Modifier.padding(horizontal = 16.dp)) { SecondaryPill("‹ $wa") { open.value = null } }
        }
        // The spinner also appears above the chats already shown while a reload runs.
        if (loading.value) item { Loading() }
        // The banner can show alongside old rows, because a failed reload keeps the previous data.
        if (error.value.isNotBlank()) item { with(ErrorItem(error, reload)) { ErrorItem() } }
        if (wa != null) {
            val list = msgs.value
            // ConversationItemContent(list) yields a function that is called with the item scope
            // and index to draw a bubble.
            items(list.size) { i -> Box(Modifier.padding(horizontal = 16.dp)) { ConversationItemContent(list)(this@items, i) } }
        } else {
            // Shown only after a finished load with no error and no chats, so it never shows
            // during loading or beside an error.
            if (!loading.value && error.value.isBlank() && chats.value.isEmpty()) item {
                EmptyState("هنوز گفتگویی نیست.", Icons.Outlined.ChatBubbleOutline)
            }
            items(chats.value.size) { i ->
                val c = chats.value[i]
                // Tapping a row sets open, which redraws this screen as the chat and restarts the
                // effect to fetch its messages.
                GlassCard(Modifier.fillMaxWidth().padding(horizontal = 16.dp).clickable { open.value = c.waId }) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text(c.waId, style = MaterialTheme.typography.titleMedium)
                        // The count badge is hidden when the count is 0, which is also the value a
                        // missing field gives.
                        if (c.count > 0) Text(fa(c.count), color = primaryStart)
                    }
                    Text(c.lastText, maxLines = 1, overflow = TextOverflow.Ellipsis, color = muted)
                    // The timestamp is cut to its first 16 characters, keeping date, hour and
                    // minute and dropping seconds and anything after them. Its T becomes a space
                    // before faNum formats the digits.
                    if (c.updatedAt.isNotBlank()) Text(faNum(c.updatedAt.take(16).replace("T", " ")), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
