/*
 * A click callback that stores its order as the shared selection.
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
