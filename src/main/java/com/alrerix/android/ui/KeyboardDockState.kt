/*
 * Holds Compose state for which composer panel stands in for the keyboard, so every write
 * recomposes its readers. openPanel toggles a panel, showKeyboard clears it, sets returning and
 * fires requestKeyboard, and closePanel clears both flags; requestKeyboard and keyboardHeight are
 * assigned from inside the module.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.Dp

/**
 * State holder of the switch between composer panels and the keyboard.
 */
class KeyboardDockState(initialPanel: String? = null) {
    /** Open composer panel; null = keyboard/closed. */
    var panel by mutableStateOf(initialPanel)
        private set

    /** Last known keyboard height; null until measured. */
    var keyboardHeight by mutableStateOf<Dp?>(null)
        internal set

    /** "Keyboard return" in progress: the panel has just been closed, the keyboard
     *  is returning. */
    internal var returning by mutableStateOf(false)

    /**
     * Defaults to a no-op, so until module code assigns this callback, showKeyboard only clears
     * state.
     */
    internal var requestKeyboard: () -> Unit = {}

    /** Switch (or open) the panel; the [key] of the same panel switches it back to the keyboard. */
    fun openPanel(key: String) {
        if (panel == key) showKeyboard() else { panel = key; returning = false }
    }

    /** Close the panel and ask for the keyboard back. */
    fun showKeyboard() {
        // With no panel open there is nothing to return from, so returning stays unchanged and
        // requestKeyboard is not called.
        if (panel == null) return
        panel = null
        returning = true
        requestKeyboard()
    }

    /** Collapse the composer back without bringing the keyboard up. */
    fun closePanel() {
        panel = null
        returning = false
    }
}
