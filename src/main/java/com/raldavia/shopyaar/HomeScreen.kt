/*
 * The Home tab. A reload counter keys a LaunchedEffect that fetches the shop's analytics on the IO
 * dispatcher, parses them with parseAnalytics and hands the fresh counts to checkAlerts, so a grown
 * unanswered or order count posts a local notification. The screen shows the day's figures, the
 * bot switch (saved as bot_on through the settings path), the subscription prompt while the shop
 * is not activated, the setup checklist, and the unanswered and low-stock lists. Taps are handed
 * on through the callbacks; an account the server no longer finds goes to onAccountGone.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Checklist keys that open the wizard, with the wizard step each one opens at. */
private val HomeWizardSteps = mapOf(
    "greeting" to 0, "hours" to 1, "discounts" to 2, "products" to 3, "instructions" to 4, "personalize" to 5,
)

@Composable
fun HomeScreen(
    shopId: String,
    token: String,
    activated: Boolean?,
    onGuidebook: () -> Unit,
    onTab: (Int) -> Unit,
    onWizard: (Int) -> Unit,
    onMore: (String) -> Unit,
    onAccountGone: () -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val showSnack = LocalShowSnack.current
    var data by remember { mutableStateOf<Analytics?>(null) }
    var error by remember { mutableStateOf("") }
    var reload by remember { mutableStateOf(0) }
    var botOn by remember { mutableStateOf(false) }
    val checklistExpanded = remember { mutableStateOf(false) }

    LaunchedEffect(reload) {
        error = ""
        try {
            val a = withContext(Dispatchers.IO) { parseAnalytics(fetchHomeAnalytics(shopId, token)) }
            data = a
            botOn = a.botOn
            checkAlerts(ctx, a.unansweredCount, a.totalOrders)
        } catch (e: Api.ApiError) {
            if (accountGone(e)) onAccountGone() else error = e.message ?: "خطا شد، دوباره کوشش کن"
        } catch (e: Exception) {
            error = "انترنت نیست"
        }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ScreenTitle("خانه", data?.shopName.orEmpty())
        if (error.isNotBlank()) ErrorBanner(error) { reload++ }
        val a = data
        if (a == null) {
            if (error.isBlank()) Loading()
        } else {
            // The server's activation wins once it is known; before that the value saved at login.
            if ((a.activated ?: activated) == false) GlassCard(Modifier.fillMaxWidth()) { SubscriptionPrompt(onMore)(this) }
            GlassCard(Modifier.fillMaxWidth()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text("ربات", style = MaterialTheme.typography.titleMedium)
                    Switch(
                        checked = botOn,
                        onCheckedChange = { v ->
                            botOn = v
                            scope.launch {
                                try {
                                    withContext(Dispatchers.IO) { postSettings(shopId, token, JSONObject().put("bot_on", v)) }
                                    showSnack(if (v) "ربات روشن شد" else "ربات خاموش شد")
                                } catch (e: Exception) {
                                    // The switch goes back to what the server still holds.
                                    botOn = !v
                                    showSnack(e.message ?: "خطا شد، دوباره کوشش کن")
                                }
                            }
                        },
                        colors = SwitchDefaults.colors(Color.White, checkedTrackColor = green, uncheckedTrackColor = borderBlue),
                    )
                }
                Text(if (botOn) "روشن است" else "خاموش است", style = MaterialTheme.typography.bodySmall)
            }
            GlassCard(Modifier.fillMaxWidth()) {
                Text("جواب‌های امروز: ${fa(a.todayReplies)}")
                Text("پیام باقی‌مانده: ${fa(a.messagesLeft)} از ${fa(a.cap)}")
                Text("سفارش امروز: ${fa(a.ordersToday)}", Modifier.clickable { onTab(1) })
                if (a.daysLeft >= 0) Text("روز باقی‌مانده اشتراک: ${fa(a.daysLeft)}")
            }
            if (a.setup.any { !it.done }) GlassCard(Modifier.fillMaxWidth()) {
                HomeScreenChecklistContent(
                    a,
                    a.setup.filter { !it.done && !it.optional },
                    a.setup.filter { !it.done && it.optional },
                    checklistExpanded, onGuidebook, onMore, onWizard, HomeWizardSteps,
                )
            }
            if (a.unansweredCount > 0 || a.unanswered.isNotEmpty()) GlassCard(Modifier.fillMaxWidth()) {
                Text("مشتری‌های بی‌جواب: ${fa(a.unansweredCount)}", style = MaterialTheme.typography.titleMedium)
                // Each row opens the chats tab, where the owner answers.
                a.unanswered.forEach { u ->
                    Text("${u.waId}: ${u.lastText}", Modifier.fillMaxWidth().clickable { onTab(2) }.padding(vertical = 6.dp), maxLines = 2)
                }
            }
            if (a.lowStock.isNotEmpty()) GlassCard(Modifier.fillMaxWidth()) {
                Text("موجودی کم", style = MaterialTheme.typography.titleMedium)
                a.lowStock.forEach { Text("${it.name}: ${fa(it.qty)}") }
            }
        }
    }
}
