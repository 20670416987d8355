package com.raldavia.shopyaar

// A customer conversation still waiting for a reply: the customer's id,
// the last message text and the time of last contact.
data class UnansweredItem(
    val waId: String,
    val lastText: String,
    val lastContact: String
)
