/*
 * Renders the setup checklist section inside a column. A tappable header row flips the
 * caller-owned expanded flag. The body then lists either every setup item from analytics or just
 * one pending item. Each item row routes its tap by key to the guidebook callback, the "more"
 * screen with "subscription", or the wizard at a mapped step. Because the flag is a MutableState
 * read here, toggling it recomposes this content.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The two undone lists matter only while collapsed; when expanded, the rows come from
 * analytics.setup, so finished items are shown as well.
 */
@Composable
fun ColumnScope.HomeScreenChecklistContent(
    analytics: Analytics,
    setupUndone: List<SetupItem>,
    setupOptionalUndone: List<SetupItem>,
    checklistExpanded: MutableState<Boolean>,
    onGuidebook: () -> Unit,
    onOpenMore: (String) -> Unit,
    onOpenWizard: (Int) -> Unit,
    wizardStepFor: Map<String, Int>,
) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable{ checklistExpanded.value = !checklistExpanded.value },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
      Text(text = "راه‌اندازی دکان", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
      Text(
          text = if (checklistExpanded.value) "کمتر ‹" else "نمایش همه ›",
          color = primaryStart,
          fontSize = 14.sp,
          fontFamily = vazir,
      )
    }
    Spacer(modifier = Modifier.height(16.dp))
    // Collapsed: only the next pending step, required ones before optional ones.
    val visibleItems = if (checklistExpanded.value) {
      analytics.setup
    } else {
      // If both lists are empty, both firstOrNull calls give null and listOfNotNull returns an
      // empty list, so no rows render; with setupUndone empty and setupOptionalUndone = [X], X is
      // shown.
      listOfNotNull(setupUndone.firstOrNull() ?: setupOptionalUndone.firstOrNull())
    }
    visibleItems.forEach { item ->
      Row(
          modifier = Modifier.fillMaxWidth().clip(pillShape).clickable{
            when (item.key) {
              "whatsapp" -> onGuidebook()
              "subscription" -> onOpenMore("subscription")
              else -> onOpenWizard(wizardStepFor[item.key] ?: 0)
            }
          }.padding(vertical = 8.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Box(
            modifier = Modifier.clip(pillShape)
                .background(if (item.done) Color(0xFFE3F7EC) else iconTile)
                .padding(6.dp),
        ) {
          if (item.done) {
            AppIcon("check", green, 18.dp)
          } else {
            Box(
                modifier = Modifier.size(18.dp)
                    .clip(CircleShape)
                    .border(2.dp, borderBlue, CircleShape),
            )
          }
        }
        Spacer(modifier = Modifier.width(10.dp))
        Text(text = item.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium)
        // The optional label is checked first, so optional items never get a chevron even when
        // pending, and done required items show nothing at the end.
        if (item.optional) {
          Text(text = "اختیاری", style = MaterialTheme.typography.bodySmall)
        } else if (!item.done) {
          AppIcon("chevron", muted, 20.dp)
        }
      }
    }
}
