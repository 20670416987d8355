/*
 * Centered empty-state block for a Column: a large zero digit above a short note saying there is
 * nothing yet.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * The digit is the Persian zero, matching the note's script. Both Texts fill the width, which lets
 * TextAlign.Center actually center them.
 */
internal val NothingYetContent: @Composable ColumnScope.() -> Unit = {
    Text(text = "۰", modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center, style =
      MaterialTheme.typography.headlineLarge)
    Text(text = "هنوز چیزی نیست", modifier = Modifier.fillMaxWidth(), textAlign =
      TextAlign.Center, style = MaterialTheme.typography.bodySmall)
  }
