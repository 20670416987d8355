/*
 * Holds one contact awaiting follow-up, and every field defaults to empty.
 */
package com.raldavia.shopyaar

data class Followup(
    val waId: String = "",
    val name: String = "",
    val lastText: String = "",
    val lastContact: String = "",
    val reason: String = ""
)
