/*
 * Collects a flow of nullable RemoteClip values and calls ClipboardSync.applyPending only for
 * non-null values that arrive while MainActivity has window focus. Any other value does nothing
 * here.
 */
package com.alrerix.android

import com.alrerix.android.overlay.ClipboardSync
import com.alrerix.android.overlay.RemoteClip
import kotlinx.coroutines.flow.FlowCollector

/**
 * Whenever a remote clip is received, applies it now if the activity is already focused.
 */
class ClipboardFocusCollector(private val activity: MainActivity) : FlowCollector<RemoteClip?> {
    override suspend fun emit(value: RemoteClip?) {
        if (value != null && activity.hasWindowFocus()) {
            ClipboardSync.applyPending(activity)
        }
    }
}
