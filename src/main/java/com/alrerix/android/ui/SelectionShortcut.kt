package com.alrerix.android.ui

// A shortcut with its Spanish and English labels.
internal data class SelectionShortcut(
    val key: String,
    val es: String,
    val en: String,
    val icon: String,
)
