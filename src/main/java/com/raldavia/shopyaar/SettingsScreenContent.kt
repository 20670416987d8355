/*
 * Renders a settings form whose inputs are bound to `MutableState` holders supplied by the caller.
 * Each input reads a holder's `.value` and writes edits straight back, so the caller sees every
 * keystroke and the form recomposes from the new value. Text fields are drawn with `Field` and
 * separated by fixed `Spacer`s. A switch controls whether working hours are on, followed by two
 * side-by-side hour inputs.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The six state holders belong to the caller: this class only reads and assigns `.value`, so their
 * lifetime and any saving of the settings happen outside this class.
 */
class SettingsScreenContent(
    private val greeting: MutableState<String>,
    private val instructions: MutableState<String>,
    private val discounts: MutableState<String>,
    private val hoursEnabled: MutableState<Boolean>,
    private val hourStart: MutableState<String>,
    private val hourEnd: MutableState<String>,
) {

    /**
     * Declared as a `ColumnScope` extension, so it can only be called inside a `Column` content
     * lambda, and its children stack in that column.
     */
    @Composable
    fun ColumnScope.Content() {
        Field(
            value = greeting.value,
            onValueChange = { greeting.value = it },
            label = "سلام و خوش\u200cآمد",
            singleLine = false,
            minLines = 2,
        )

        // A fixed 14.dp gap is placed between each pair of consecutive inputs.
        Spacer(Modifier.height(14.dp))

        Field(
            value = instructions.value,
            onValueChange = { instructions.value = it },
            label = "دستورها برای ربات",
            singleLine = false,
            minLines = 3,
        )

        Spacer(Modifier.height(14.dp))

        Field(
            value = discounts.value,
            onValueChange = { discounts.value = it },
            label = "فیصدی\u200cهای تخفیف",
        )

        Spacer(Modifier.height(14.dp))

        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("ساعت کاری", style = MaterialTheme.typography.titleMedium)
            Switch(
                checked = hoursEnabled.value,
                onCheckedChange = { hoursEnabled.value = it },
                colors =
                    SwitchDefaults.colors(
                        checkedThumbColor   = Color.White,
                        checkedTrackColor   = green,
                        uncheckedTrackColor = borderBlue,
                    ),
            )
        }

        // Reading `hoursEnabled.value` here makes toggling the switch recompose this hint, which
        // is shown only while the switch is off.
        if (!hoursEnabled.value)
            Text(
                "همیشه باز است",
                style = MaterialTheme.typography.bodySmall,
            )


        // The hour inputs render whatever the switch state is. Each `Box` has weight 1f, so the
        // two split the row width equally after the 12.dp gap.
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Box(
                Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Field(
                    value = hourStart.value,
                    onValueChange = { hourStart.value = it },
                    label = "از ساعت",
                )
            }
            Box(
                Modifier.weight(1f),
                contentAlignment = Alignment.TopStart
            ) {
                Field(
                    value = hourEnd.value,
                    onValueChange = { hourEnd.value = it },
                    label = "تا ساعت",
                )
            }
        }
    }


}

/** The form above as a GlassCard content, bound to the same six state holders. */
fun SettingsInstructionsCardContent(
    greeting: MutableState<String>,
    instructions: MutableState<String>,
    discounts: MutableState<String>,
    hoursEnabled: MutableState<Boolean>,
    hourStart: MutableState<String>,
    hourEnd: MutableState<String>,
): @Composable ColumnScope.() -> Unit = {
    with(SettingsScreenContent(greeting, instructions, discounts, hoursEnabled, hourStart, hourEnd)) { Content() }
}
