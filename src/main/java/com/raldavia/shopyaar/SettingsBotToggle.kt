/*
 * Draws a labelled switch bound to a shared Boolean state, with a caption underneath. The switch
 * reads and writes botOn, so every composable holding that state recomposes when it
 * changes. The caption is chosen from the same value.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

@Composable
fun ColumnScope.SettingsBotToggle(botOn: MutableState<Boolean>) {
    // SpaceBetween places the label at the start and the switch at the end of the full-width row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        Text("ربات", style = MaterialTheme.typography.titleMedium)
        Switch(
            checked = botOn.value,
            onCheckedChange = remember { { value: Boolean ->
                botOn.value = value
            } },
            colors = SwitchDefaults.colors(Color.White, checkedTrackColor = green, uncheckedTrackColor = borderBlue)
        )
    }
    // Picks one of two captions from the current state, for example the first text when the value
    // is true.
    Text(if (botOn.value) "روشن است" else "خاموش است", style = MaterialTheme.typography.bodySmall)
}

/** The bot card's content for GlassCard: the toggle above bound to botOn. */
fun SettingsBotCardContent(botOn: MutableState<Boolean>): @Composable ColumnScope.() -> Unit =
    { SettingsBotToggle(botOn) }
