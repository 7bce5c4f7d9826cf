/*
 * The composition locals the app shell provides to every screen below it: the note actions, the
 * export opener, the account initial and the tablet side panel. TabletOr docks that side panel
 * while a screen that sits beside it is shown.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf

/** Export, offline and offline-check actions for a note; null outside the shell. */
val LocalNoteActions = staticCompositionLocalOf<NoteActions?> { null }

/** Opens the export sheet for a request; does nothing outside the shell. */
val LocalExport = staticCompositionLocalOf<(ExportRequest) -> Unit> { {} }

/** The signed-in account's monogram letter, "?" while unknown. */
val LocalAccountInitial = compositionLocalOf { "?" }

/** The tablet side panel's state; null outside the shell. */
val LocalTabletPanel = staticCompositionLocalOf<TabletPanelState?> { null }

/**
 * Shows [content]. On a tablet it also docks the shell's side panel for as long as [content] is
 * composed and, when [tab] is 0 or more, turns the panel to that tab; on a phone the content is
 * shown alone.
 */
@Composable
fun TabletOr(tablet: Boolean, tab: Int, content: @Composable () -> Unit) {
    val panel = LocalTabletPanel.current
    if (tablet && panel != null) {
        DisposableEffect(panel) {
            panel.docked += 1
            if (tab >= 0) panel.tab = tab
            TabletPanelDisposer(panel)
        }
    }
    content()
}
