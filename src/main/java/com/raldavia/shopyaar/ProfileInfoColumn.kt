/*
 * Shows a read-only summary of the shop profile inside the caller's column: a heading, a gap, then
 * one labelled row per ProfileInfo field. Every row reads info.value during composition, so
 * assigning a new ProfileInfo to the state redraws all of them.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.unit.dp

@Composable
fun ColumnScope.ProfileInfoColumn(info: MutableState<ProfileInfo>) {
    Text("معلومات من", style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(12.dp))
    // Rows sit 10dp apart. In the last row, ifBlank treats a whitespace-only display number as
    // empty; when both numbers are blank, the row shows one of two status texts chosen by
    // waConnected.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        ProfileInfoRow("نام دکان", info.value.name)
        ProfileInfoRow("نام صاحب", info.value.ownerName)
        ProfileInfoRow("شمارهٔ حساب", info.value.phone)
        ProfileInfoRow("ایمیل", info.value.email)
        ProfileInfoRow("نوع دکان", info.value.shopType)
        // Display number first, then the WhatsApp number, then the connection status.
        ProfileInfoRow(
            "شمارهٔ واتس‌اپ وصل‌شده",
            info.value.wahaDisplayNumber.ifBlank { info.value.whatsappNumber }
                .ifBlank { if (info.value.waConnected) "وصل است" else "وصل نیست" },
        )
    }
}
