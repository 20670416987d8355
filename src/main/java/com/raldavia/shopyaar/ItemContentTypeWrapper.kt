/*
 * Turns an item-based content-type function into index lookups over rows.
 */
package com.raldavia.shopyaar

internal class ItemContentTypeWrapper(
    private val contentType: (Any?) -> Any,
    private val rows: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(rows[index])
}
