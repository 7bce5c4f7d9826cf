/*
 * Keeps the tablet side panel's open flag, chosen tab and docked value as Compose state, so reads
 * recompose when any of them changes.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue

/**
 * Estado del panel lateral de tablet: si está abierto, la pestaña elegida y
 * el valor [docked]. Se guarda con [Saver] (solo [open] y [tab]).
 */
class TabletPanelState(open: Boolean? = null, tab: Int = 0) {
    var open by mutableStateOf(open)
    var tab by mutableIntStateOf(tab)
    var docked by mutableIntStateOf(0)

    fun showAssistant() {
        tab = 1
        open = true
    }

    companion object {
        /**
         * Saves a two-item list in fixed order, open and then tab. docked is not saved and comes
         * back as 0, and open may return as null.
         */
        val Saver: Saver<TabletPanelState, List<Any?>> = Saver(
            save = { listOf(it.open, it.tab) },
            restore = { TabletPanelState(it[0] as Boolean?, it[1] as Int) },
        )
    }
}
