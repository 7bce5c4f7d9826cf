/*
 * Holds a captured note's request id, title, text and source together.
 */
package com.alrerix.android.capture

data class CaptureNotePayload(
    val requestId: String,
    val title: String,
    val text: String,
    val source: String,
)
