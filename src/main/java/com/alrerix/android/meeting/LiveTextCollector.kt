/*
 * Narrows the live-text stream to the activity's current recording and skips null emissions.
 */
package com.alrerix.android.meeting

import com.alrerix.android.capture.LiveText
import kotlinx.coroutines.flow.FlowCollector

// Passes on live text that belongs to the current recording.
internal class LiveTextCollector(private val activity: MeetingRoomActivity) : FlowCollector<LiveText?> {
    /** Collects the value emitted by the upstream. */
    override suspend fun emit(value: LiveText?) {
        if (value != null) {
            // Text from any other session is dropped, so updates from an earlier recording never
            // reach the room.
            if (value.sessionId == activity.recordingId) activity.liveText(value)
        }
    }
}
