package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposal hook that removes this note's suspend flush function, keyed by note id, from the shared
 * flushers map.
 */
internal class EditorDisposeFlushers(
    private val flushers: MutableMap<String, suspend () -> Int>,
    private val id: String,
) : DisposableEffectResult {
    override fun dispose() {
        flushers.remove(id)
    }
}
