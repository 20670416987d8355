/*
 * Renders one order row of a lazy list by showing the order at the given index in a padded,
 * full-width clickable GlassCard through OrderCardContent. A tap hands that order and the shared
 * selection state to OrderCardClick.
 */
package com.raldavia.shopyaar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun OrdersItemContent(scope: LazyItemScope, index: Int, items: List<OrderItem>, selected: MutableState<OrderItem?>) {
    // index must lie within items, or this lookup throws.
    val item = items[index]
    Box(Modifier.padding(horizontal = 16.dp, vertical = 6.dp), contentAlignment = Alignment.TopStart) {
        GlassCard(
            Modifier.fillMaxWidth().clickable(onClick = remember(item) { {
                OrderCardClick(item, selected)
            } }),
            content = {
                with(OrderCardContent(item)) { invoke() }
            }
        )
    }
}
