/*
 * A click callback that stores its order as the shared selection; OrderCardClick runs it at once.
 */
package com.raldavia.shopyaar

import androidx.compose.runtime.MutableState

class OrderSelectAction(
    private val ord: OrderItem,
    private val selected: MutableState<OrderItem?>,
) : () -> Unit {
    override fun invoke() {
        selected.value = ord
    }
}

fun OrderCardClick(ord: OrderItem, selected: MutableState<OrderItem?>) = OrderSelectAction(ord, selected)()
