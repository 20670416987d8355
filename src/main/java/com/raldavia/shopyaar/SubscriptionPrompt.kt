/*
 * Shows a centered two-line notice that activation follows payment confirmation, then a button
 * that passes "subscription" to onOpenMore.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Typed as a composable function of the column scope, so a caller inside a column calls it with
 * its scope; the scope is never used, so layout comes from the enclosing column.
 */
class SubscriptionPrompt(
    private val onOpenMore: (String) -> Unit
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Text(
            "بعد از تایید پرداخت فعال می‌شود",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        Text(
            "تنظیمات شما ذخیره است؛ ربات بعد از فعال شدن جواب می‌دهد.",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall.copy(lineHeight = 20.sp)
        )
        Spacer(Modifier.height(14.dp))
        // The literal "subscription" is the only value sent; what it opens is decided by the
        // caller's onOpenMore.
        PrimaryButton("اشتراک و پرداخت") { onOpenMore("subscription") }
    }
}
