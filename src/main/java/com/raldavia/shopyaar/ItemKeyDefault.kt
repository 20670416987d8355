/*
 * A key function that returns null for every item it receives.
 */
package com.raldavia.shopyaar

internal object ItemKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
