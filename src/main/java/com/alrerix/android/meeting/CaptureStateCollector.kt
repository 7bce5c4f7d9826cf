/*
 * Watches capture service state for the activity's recording and sends the state onward only when
 * it belongs to that recording.
 */
package com.alrerix.android.meeting

import com.alrerix.android.capture.CaptureServiceState
import kotlinx.coroutines.flow.FlowCollector

// Marks the recording as ended when the service moves to another session.
internal class CaptureStateCollector(private val activity: MeetingRoomActivity) : FlowCollector<CaptureServiceState> {
    /** Collects the value emitted by the upstream. */
    override suspend fun emit(value: CaptureServiceState) {
        val id = activity.recordingId
        if (id != null && value.sessionId != id) {
            // This flag is not set while the activity is leaving, and it is set only once.
            if (!activity.leaving && !activity.recordingEnded) activity.recordingEnded = true
        }
        // serviceNotices gets null when no recording id is set or when the sessions differ. For
        // example, recordingId "a" with state session "b" passes null.
        activity.serviceNotices(if (id != null && value.sessionId == id) value else null)
    }
}
