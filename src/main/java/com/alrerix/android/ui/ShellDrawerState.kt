/*
 * Holds whether the shell drawer is open and which module it was opened for. Both fields are
 * Compose state, so readers recompose when they change, and the Saver carries them across state
 * restoration.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver

class ShellDrawerState(open: Boolean = false, module: Int = 0) {
    /**
     * Compose state, so setting it from show or close recomposes every reader of the drawer.
     */
    var open by mutableStateOf(open)

    /** Module the drawer was opened for; set by [show] and kept by [Saver]. */
    var module by mutableIntStateOf(module)

    /**
     * Records the module before opening, so anything that reacts to open sees the module it was
     * opened for.
     */
    fun show(module: Int) {
        this.module = module
        open = true
    }

    /**
     * Leaves module unchanged, so the last value is kept after closing.
     */
    fun close() {
        open = false
    }

    companion object {
        /**
         * Saves the state as the list [open, module]; restore reads those same positions, so the
         * two orders must stay in step.
         */
        val Saver: Saver<ShellDrawerState, Any> =
            listSaver(
                save = { listOf(it.open, it.module) },
                restore = { ShellDrawerState(it[0] as Boolean, it[1] as Int) },
            )
    }
}
