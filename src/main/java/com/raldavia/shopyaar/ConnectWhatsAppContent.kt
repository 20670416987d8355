/*
 * Draws a WhatsApp connection card inside a column: a tinted pill with an icon and a label, both
 * chosen from a shared status string, followed by the connect options. The status is a
 * MutableState owned by the caller, so reading it in invoke makes the card recompose when it
 * changes. The options' callback writes new values back into that same state. Connecting launches
 * a browser at the shop's connect page, and any failure is reported through showSnack.
 */
package com.raldavia.shopyaar

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class ConnectWhatsAppContent(
    private val shopId: String,
    private val token: String,
    private val ctx: Context,
    private val showSnack: (String) -> Unit,
    private val connectWaStatus: MutableState<String>
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        val status = connectWaStatus.value
        // Only the exact value "working" counts as connected; any other status, including an empty
        // one, gets the not-connected style. For example, "working" gives the green check icon,
        // while "pending" gives the amber chat icon.
        val connected = status == "working"
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .clip(pillShape)
                    .background(if (connected) Color(0xFFE3F7EC) else Color(0xFFFFF3D6))
                    .padding(10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                AppIcon(
                    name = if (connected) "check" else "chat",
                    tint = if (connected) green else Color(0xFF9A6B00),
                    size = 24.dp,
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(
                if (connected) "واتس‌اپ وصل است" else "واتس‌اپ وصل نیست",
                style = MaterialTheme.typography.titleMedium
            )
        }
        Spacer(Modifier.height(16.dp))

        // The first lambda opens the connect page. The trailing lambda stores whatever status
        // string ConnectOptions reports, which redraws the status row above.
        ConnectOptions(
            shopId,
            token,
            { openConnectPage(ctx, shopId, token, showSnack) }
        ) {
            connectWaStatus.value = it.orEmpty()
        }
    }

    // Opens the shop's connect page in a browser; reports via snack if none could be started.
    private fun openConnectPage(context: Context, shopId: String, token: String, showSnack: (String) -> Unit) {
        try {
            // Uri.encode percent-encodes the token before it goes into the k query parameter, so
            // characters such as & or = cannot split the query.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://panel.example/shopyaar/panel/$shopId/connect?k=${Uri.encode(token)}")))
        } catch (e: Exception) {
            showSnack("مرورگر باز نشد")
        }
    }
}
