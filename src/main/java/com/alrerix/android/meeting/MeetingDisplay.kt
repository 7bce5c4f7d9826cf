/*
 * Picks, and asks the window for, the lowest refresh rate of about 60 Hz or more that the display
 * offers at its current resolution, but only when a faster mode also exists there. release hands
 * the choice back by resetting the preferred mode id to zero. calmModeId works on plain Mode
 * values, so the choice can be made without a Display, and calm converts the platform modes into
 * those values. wanted says which of the two applies: inside the meeting and not in
 * picture-in-picture.
 */
package com.alrerix.android.meeting

import android.os.Build
import android.view.Window

/**
 * Asks the display for the calmest mode it has at the current resolution while the user
 * is in the meeting, and hands the choice back to the system otherwise.
 */
object MeetingDisplay {

    /** What the display reports, detached from `Display`. */
    data class Mode(val id: Int, val width: Int, val height: Int, val hz: Float)

    /** The lowest rate the panel supports at the current resolution, among those worth
     *  asking for — and only when a faster one exists there. */
    fun calmModeId(modes: List<Mode>, current: Mode): Int? {
        /**
         * Example: 1080p modes at 60, 90 and 120 Hz plus a 720p mode at 30 Hz yield the 60 Hz id.
         * If 1080p offers only 60 Hz, the result is null.
         */
        val sameSize = modes.filter {
            it.width == current.width && it.height == current.height
        }
        // only rates of about 60 Hz and up are asked for
        val calm = sameSize.filter { it.hz >= 59.5f }.minByOrNull { it.hz } ?: return null
        // Only when a faster rate exists at this resolution is there something to save.
        if (sameSize.none { it.hz > calm.hz + 0.5f }) return null
        return calm.id
    }

    /**
     * Asks [window] for the calm mode. False when the platform is too old, there is no
     * display, or no calmer mode exists at its resolution.
     */
    fun calm(window: Window): Boolean {
        // Context.display needs API 30, so older platforms report false.
        if (Build.VERSION.SDK_INT < 30) return false
        val display = window.context.display ?: return false
        val modes = display.supportedModes
        val current = display.mode
        val id = calmModeId(
            modes.map { Mode(it.modeId, it.physicalWidth, it.physicalHeight, it.refreshRate) },
            Mode(current.modeId, current.physicalWidth, current.physicalHeight, current.refreshRate),
        ) ?: return false
        // The attributes are assigned back to the window so that it applies the changed
        // preference.
        val params = window.attributes
        params.preferredDisplayModeId = id
        window.attributes = params
        return true
    }

    /** Hands the decision back to the system. */
    fun release(window: Window) {
        // Zero means no preference, so the write is skipped when nothing was requested.
        if (window.attributes.preferredDisplayModeId != 0) {
            val params = window.attributes
            params.preferredDisplayModeId = 0
            window.attributes = params
        }
    }

    /** Only while inside the meeting and not in picture-in-picture. */
    fun wanted(inside: Boolean, inPip: Boolean): Boolean = inside && !inPip
}
