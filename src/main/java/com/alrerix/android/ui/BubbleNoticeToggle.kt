package com.alrerix.android.ui

import android.content.Context

import androidx.compose.runtime.MutableState

// Forwards the switch's new state to the bubble notice change handler.
internal class BubbleNoticeToggle(
    private val context: Context,
    private val onState: MutableState<Boolean>,
) : (Boolean) -> Unit {
    /**
     * Only the new switch state varies between calls; the context and state holder are the ones
     * captured at construction.
     */
    override fun invoke(enabled: Boolean) {
        bubbleNoticeSettingChange(context, onState, enabled)
    }
}
