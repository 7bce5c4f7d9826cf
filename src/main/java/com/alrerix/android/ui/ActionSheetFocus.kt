/*
 * Asks for focus and discards anything the request throws, so callers never see it.
 */
package com.alrerix.android.ui

import androidx.compose.ui.focus.FocusRequester

/** Request focus, ignoring any failure. */
internal fun requestFocusSafely(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
