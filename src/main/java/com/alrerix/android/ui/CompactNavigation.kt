package com.alrerix.android.ui

import androidx.compose.runtime.Stable

/** Callbacks and counters for the compact navigation chrome. */
@Stable
class CompactNavigation(
    val module: (Int) -> Unit = {},
    val account: () -> Unit = {},
    val activity: () -> Unit = {},
    val search: () -> Unit = {},
    val assistant: () -> Unit = {},
    val capture: () -> Unit = {},
    val captureMenu: () -> Unit = {},
    val captureInNote: (NoteCapture) -> Unit = {},
    val jobs: Int = 0,
    val focus: Boolean = false,
    val noteCapture: (String) -> Unit = {},
    val readAloud: (String) -> Unit = {},
    val recordings: Int = 0,
    val toggleFocus: () -> Unit = {},
    val settings: () -> Unit = {},
    val attention: Int = 0,
    val drawer: (Int) -> Unit = {},
)
