/*
 * Gives a switch a change callback that hands each new state to MeetingSessionsGroupChange with
 * the captured context and state.
 */
package com.alrerix.android.ui

import android.content.Context

import androidx.compose.runtime.MutableState

// Forwards the switch's new state to the meeting sessions change handler.
internal class MeetingSessionsToggle(
    private val context: Context,
    private val onState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        MeetingSessionsGroupChange(context, onState, enabled)
    }
}
