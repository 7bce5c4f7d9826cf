/*
 * Links hiding the split dock to a DisposableEffect, and passes the editor state to hide on
 * cleanup.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

// Hides the split dock when the effect leaves composition.
internal class SplitDockDispose(
    private val splitDock: SplitDock,
    private val state: EditorUiState,
) : DisposableEffectResult {
    override fun dispose() = splitDock.hide(state)
}
