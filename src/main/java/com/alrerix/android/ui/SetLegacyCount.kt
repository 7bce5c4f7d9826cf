/*
 * Stores a new count in the given int state, then closes the capture sheet.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableIntState

fun setLegacyCount(legacyDelegate: MutableIntState, n: Int, state: CaptureViewState) {
    legacyDelegate.intValue = n
    state.sheet = CaptureSheet.None
}
