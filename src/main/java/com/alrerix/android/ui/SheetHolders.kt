/*
 * Keeps owner-to-window pairs in snapshot state, so readers are told of changes. open and close
 * edit single owners, while moved clears a whole window and bumps generation.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue

/**
 * The sheets currently open, as owner → window, kept in snapshot state
 * so reads are tracked.
 */
class SheetHolders {
    private val owners = mutableStateMapOf<Any, Any>()

    // Bumps whenever a window moves.
    var generation by mutableIntStateOf(0)
        private set

    fun open(owner: Any, window: Any) {
        owners[owner] = window
    }

    fun close(owner: Any) {
        owners.remove(owner)
    }

    /**
     * Compares windows by identity, so an equal but distinct window object does not match.
     */
    fun anyIn(window: Any): Boolean = owners.values.any { it === window }

    /**
     * Drops every owner held in [window] and bumps [generation].
     */
    fun moved(window: Any) {
        // filter copies the matching keys first, so the map is not changed while being iterated.
        owners.keys.filter { owners[it] === window }.forEach(owners::remove)
        // Bumps even when no owner was in the window.
        generation++
    }
}
