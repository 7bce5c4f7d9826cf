/*
 * Holds one library action entry as plain data: icon, text, click handler and display flags, each
 * defaulted so callers set only what differs.
 */
package com.alrerix.android.ui

import androidx.compose.ui.graphics.Color

/**
 * Data class equality covers click too, which compares lambdas by reference.
 */
data class LibraryAction(
    val icon: String,
    val text: L = L.More,
    val reason: L? = null,
    val click: () -> Unit = {},
    val label: String? = null,
    val reasonLabel: String? = null,
    val active: Boolean = false,
    val favorite: Boolean = false,
    val iconColor: Color? = null,
    val destructive: Boolean = false,
    val labelColor: Color? = null,
    val checked: Boolean = false,
    val verb: Verb = Verb.Other,
    val detail: String? = null,
    val hint: String? = null,
)
