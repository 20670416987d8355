/*
 * Holds one chat message: an out flag, text and timestamp string. Audio URL and duration are
 * optional, and the media type defaults to text.
 */
package com.raldavia.shopyaar

data class Msg(
    val out: Boolean,
    val text: String,
    val at: String,
    val audioUrl: String = "",
    val durationSec: Int = 0,
    val mediaType: String = "text"
)
