package com.raldavia.shopyaar

// One entry of the setup checklist.
data class SetupItem(
    val key: String,
    val title: String,
    val done: Boolean,
    val optional: Boolean
)
