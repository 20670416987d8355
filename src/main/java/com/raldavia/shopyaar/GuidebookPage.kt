/*
 * Holds one guide page: a title and its lines of text, in order.
 */
package com.raldavia.shopyaar

data class GuidebookPage(val title: String, val lines: List<String>)
