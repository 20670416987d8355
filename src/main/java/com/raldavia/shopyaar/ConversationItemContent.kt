/*
 * Renders one chat message, picked by index from the list, as a rounded bubble inside a lazy list
 * item. The invoke operator lets an instance be called like a composable; it takes alignment and
 * background from the message direction, then shows at most one body form followed by an optional
 * timestamp line.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ConversationItemContent(private val items: List<Msg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the lookup throws IndexOutOfBoundsException.
        val m = items[index]
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (m.out) Arrangement.Start else Arrangement.End,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = 280.dp)
                    .clip(RoundedCornerShape(18.dp))
                    .background(if (m.out) iconTile else glassStrong)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Branch order sets priority: a non-blank audio URL wins, then an audio media type
                // without a URL shows a placeholder label, then text; a message matching none
                // shows no body.
                when {
                    m.audioUrl.isNotBlank() -> VoiceNoteRow(m.audioUrl, m.durationSec)
                    m.mediaType == "audio" -> Text("پیام صوتی", color = muted, fontSize = 15.sp, fontFamily = vazir)
                    m.text.isNotBlank() -> Text(m.text, color = ink, fontSize = 15.sp, fontFamily = vazir)
                }
                if (m.at.isNotBlank()) {
                    // take(16) keeps the date and minutes of an ISO-style stamp, so
                    // YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM once the T is replaced; shorter
                    // strings pass through whole.
                    Text(
                        faNum(m.at.take(16).replace("T", " ")),
                        color = muted, fontSize = 11.sp, fontFamily = vazir,
                    )
                }
            }
        }
    }
}
