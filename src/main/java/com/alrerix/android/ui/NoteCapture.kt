package com.alrerix.android.ui

// A captured thought that needs filing into a note at the given anchor.
// `slot` is an optional block slot to file the body into.
data class NoteCapture(
    val noteId: String,
    val anchor: Int,
    val body: String,
    val route: String,
    val slot: String?,
)
