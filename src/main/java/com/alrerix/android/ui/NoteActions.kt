package com.alrerix.android.ui

// Offline + export actions the note surfaces need; each defaults to a no-op.
data class NoteActions(
    val export: (String) -> Unit = {},
    val offline: (String, Boolean) -> Unit = { _, _ -> },
    val isOffline: (String) -> Boolean = { false },
)
