/*
 * Renders the whole settings screen as a single lazy-list item: a column of cards bound to the
 * caller's MutableState fields, a status note, a save button and three account actions. The cards
 * and the save block share the same state objects, so whatever the cards hold when the button is
 * pressed is what SettingsSaveBlock receives, together with raw, shopId and token. The save runs
 * in the caller's CoroutineScope, and saving drives the button's loading indicator. Restart,
 * guidebook and logout are passed to the supplied callbacks.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Implements a composable function type over LazyItemScope, so an instance can be handed directly
 * to a lazy list as item content. Every state it reads or writes belongs to the caller and
 * outlives this object.
 */
internal class SettingsScreenItemContent(
    private val shopId: String,
    private val token: String,
    private val scope: CoroutineScope,
    private val onRestart: () -> Unit,
    private val onGuidebook: () -> Unit,
    private val onLogout: () -> Unit,
    private val botOn: MutableState<Boolean>,
    private val greeting: MutableState<String>,
    private val instructions: MutableState<String>,
    private val discounts: MutableState<String>,
    private val hoursEnabled: MutableState<Boolean>,
    private val hourStart: MutableState<String>,
    private val hourEnd: MutableState<String>,
    private val note: MutableState<String>,
    private val saving: MutableState<Boolean>,
    private val raw: MutableState<JSONObject?>,
) : @Composable
(LazyItemScope) -> Unit {
    @Composable
    override fun invoke(item: LazyItemScope) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            GlassCard(modifier = Modifier.fillMaxWidth(), content = SettingsBotCardContent(botOn))
            // This card receives six of the states that the save block later reads, so edits made
            // here reach the save without any extra wiring.
            GlassCard(
                modifier = Modifier.fillMaxWidth(),
                content = SettingsInstructionsCardContent(
                    greeting,
                    instructions,
                    discounts,
                    hoursEnabled,
                    hourStart,
                    hourEnd,
                ),
            )
            // These two cards get only shopId and token and none of the shared states, so nothing
            // they hold is among the save block's inputs.
            PersonalizeCard(shopId, token)
            RulesCard(shopId, token)
            // The note appears only when it holds non-whitespace text, so clearing it to an empty
            // string before a save hides it until new text is written.
            if (note.value.isNotBlank()) Text(
                note.value,
                color = primaryStart,
                fontSize = 14.sp,
                fontFamily = vazir,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            // Because loading reads saving.value, the button recomposes whenever that state
            // changes.
            PrimaryButton(
                "ذخیره کن",
                loading = saving.value
            ) {
                // Mark the save as running and clear the previous status note before saving in the background.
                saving.value = true
                note.value = ""
                // The click handler returns at once while the save continues as a coroutine in the
                // caller's scope, which cancels the save if that scope is cancelled.
                scope.launch(
                    block = SettingsSaveBlock(
                        discounts,
                        botOn,
                        greeting,
                        instructions,
                        hoursEnabled,
                        hourStart,
                        hourEnd,
                        raw,
                        shopId,
                        token,
                        note,
                        saving,
                    )
                )
            }
            Spacer(Modifier.height(20.dp))
            SecondaryPill(
                "راه‌اندازی دوباره",
                onClick = onRestart
            )
            Spacer(Modifier.height(20.dp))
            SecondaryPill(
                "کتابچهٔ راهنما",
                onClick = onGuidebook
            )
            Spacer(Modifier.height(20.dp))
            // Logout is a clickable pill-shaped Box. clip comes before background and clickable so
            // that both the fill and the touch ripple follow pillShape, and padding comes last so
            // the padded area also responds to taps.
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(pillShape)
                    .background(glassStrong)
                    .clickable { onLogout() }
                    .padding(vertical = 14.dp), contentAlignment = Alignment.Center
            ) {
                Text("خروج از حساب", color = danger, fontFamily = vazir, fontWeight = FontWeight.Bold)
            }
        }
    }
}
