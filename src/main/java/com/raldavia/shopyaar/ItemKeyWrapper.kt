/*
 * Turns an item-based key function into an index-based one over rows.
 */
package com.raldavia.shopyaar

internal class ItemKeyWrapper(
    private val key: (Any?) -> Any,
    private val rows: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(rows[index])
}
