/*
 * Focuses the title only when no dock panel is open and the text is blank; any failure from
 * requestFocus is swallowed.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal fun focusTitleIfIdle(
    dock: KeyboardDockState,
    writing: MutableState<String>,
    titleFocus: FocusRequester,
) {
    if (dock.panel == null && writing.value.isBlank()) {
        runCatching { titleFocus.requestFocus() }
    }
}
