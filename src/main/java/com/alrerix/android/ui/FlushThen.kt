/*
 * Holds a follow-up action back until pending local writes finish, and calls failSave instead when
 * a native save error is set and flushFailed is false.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.snapshotFlow

import kotlinx.coroutines.flow.first

/**
 * Wait until no native writes are in flight. If a native save failed and the
 * flush was not already marked failed, fail the save; otherwise run [block].
 */
internal suspend fun flushThen(state: EditorUiState, block: () -> Unit, saveFailedNotice: String) {
    // snapshotFlow re-reads the count after each snapshot change, and first returns at once if the
    // count is already zero.
    snapshotFlow { state.localWrites }.first { it == 0 }
    if (state.nativeSaveError.isNotBlank() && !state.flushFailed) {
        state.failSave(saveFailedNotice)
    } else {
        block()
    }
}
