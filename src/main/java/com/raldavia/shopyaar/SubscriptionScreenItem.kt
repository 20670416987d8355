/*
 * Renders a subscription panel for one lazy-list item: an analytics card, an optional package
 * card, a status note, renew and bundle request buttons, a refresh pill and a WhatsApp payment
 * link. Every piece of state arrives as a MutableState, so writes here recompose whoever else
 * reads it. Renew and bundle both call requestSubscription with the same scope, shop id and token,
 * differing only in the action string.
 */
package com.raldavia.shopyaar

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope

class SubscriptionScreenItem(
    private val packageOptions: List<PrepayOption>,
    private val scope: CoroutineScope,
    private val shopId: String,
    private val token: String,
    private val showSnack: (String) -> Unit,
    private val analytics: Analytics,
    private val selectedPrepay: MutableState<Int>,
    private val busy: MutableState<Boolean>,
    private val note: MutableState<String>,
    private val reload: MutableState<Int>,
    private val context: Context
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The analytics card is always shown, its content built from the analytics value
            // passed in.
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                content = analyticsContent(analytics)
            )
            // With an empty option list the package card is skipped entirely; otherwise
            // selectedPrepay, busy and note go to packageContent so it works on the same shared
            // state.
            if (packageOptions.isNotEmpty()) {
                GlassCard(
                    modifier = Modifier.fillMaxWidth(),
                    content = packageContent(
                        options = packageOptions,
                        scope = scope,
                        shopId = shopId,
                        token = token,
                        showSnack = showSnack,
                        selectedPrepay = selectedPrepay,
                        busy = busy,
                        note = note
                    )
                )
            }
            // Reading note.value subscribes this block to it, so any write, including the WhatsApp
            // failure below, makes the message appear; a blank or whitespace-only note hides it.
            if (note.value.isNotBlank()) {
                Text(
                    text = note.value,
                    color = primaryStart,
                    fontFamily = vazir,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // Loading mirrors busy, the same flag handed to requestSubscription, so the spinner
            // follows the request the button starts.
            PrimaryButton(
                text = "درخواست تمدید",
                loading = busy.value,
                onClick = {
                    requestSubscription(
                        scope = scope,
                        busy = busy,
                        note = note,
                        shopId = shopId,
                        token = token,
                        showSnack = showSnack,
                        action = "renew"
                    )
                }
            )
            Spacer(modifier = Modifier.height(20.dp))
            // Refresh only bumps the shared reload counter, for example from 3 to 4, and ignores
            // busy, so it stays usable while a request runs.
            SecondaryPill(
                text = "تازه کن",
                onClick = { reload.value = reload.value + 1 }
            )
            Spacer(modifier = Modifier.height(20.dp))
            // With bundlesActive at 0 and bundleMessages at 50 the label embeds fa(50); any
            // positive active count switches to a fixed label without the number.
            SecondaryPill(
                text = if (analytics.bundlesActive > 0) {
                    "بستهٔ دیگر"
                } else {
                    "بستهٔ ${fa(analytics.bundleMessages)} پاسخ"
                },
                loading = busy.value,
                onClick = {
                    requestSubscription(
                        scope = scope,
                        busy = busy,
                        note = note,
                        shopId = shopId,
                        token = token,
                        showSnack = showSnack,
                        action = "bundle"
                    )
                }
            )
            Spacer(modifier = Modifier.height(20.dp))
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                LinkText(
                    text = "پرداخت در واتس‌اپ",
                    onClick = {
                        try {
                            // startActivity throws when no app can handle the view intent; the
                            // catch turns that into a note, shown by the text above, instead of a
                            // crash.
                            context.startActivity(
                                Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse("https://wa.me/15550100000")
                                )
                            )
                        } catch (_: Exception) {
                            note.value = "واتساپ باز نشد"
                        }
                    }
                )
            }
            Spacer(modifier = Modifier.height(20.dp))
            Text(
                "پرداخت دستی است: درخواست را ثبت کن، در واتس‌اپ رسید را بفرست؛ بعد از تایید، اشتراک فعال می‌شود.",
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Center,
            )
        }
    }
}
