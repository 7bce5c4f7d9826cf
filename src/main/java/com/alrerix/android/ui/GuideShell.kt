/*
 * Holds capture, recordings, note-opening and menu callbacks with the menu and capture open flags.
 */
package com.alrerix.android.ui

class GuideShell(
    val capture: (LibraryLabel) -> Unit,
    val recordings: () -> Unit,
    val openNote: (String) -> Unit,
    val menuOpen: Boolean,
    val captureOpen: Boolean = false,
    val openMenu: () -> Unit = {},
)
