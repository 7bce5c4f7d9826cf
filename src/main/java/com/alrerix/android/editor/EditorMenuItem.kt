package com.alrerix.android.editor

/** A menu row: its label, whether running it closes the menu, and its action. */
class EditorMenuItem(
    val label: String,
    val closes: Boolean = false,
    val run: () -> Unit,
)
