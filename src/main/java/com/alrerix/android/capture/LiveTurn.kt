/*
 * One final turn of a live meeting transcript as the stream reports it: its text, the input
 * channel it came from, the stream's segment key and, when the service serves one, its
 * translation and the language that translation is in, plus the language the turn was spoken in.
 */
package com.alrerix.android.capture

data class LiveTurn(
    val text: String,
    val channel: Int?,
    val key: String?,
    val translated: String? = null,
    val translatedTo: String? = null,
    val language: String? = null,
)
