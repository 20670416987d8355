/*
 * Immutable record pairing a chat's waId with its last text, update timestamp string and count;
 * equality compares all four fields.
 */
package com.raldavia.shopyaar

data class ChatItem(
    val waId: String,
    val lastText: String,
    val updatedAt: String,
    val count: Int
)
