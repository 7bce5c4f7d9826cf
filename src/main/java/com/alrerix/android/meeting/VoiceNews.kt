/*
 * Turns each tick of meeting state into room notices, keeping flags across calls so the
 * first-voice notice fires at most once and the resolved notice at most once per problem.
 */
package com.alrerix.android.meeting

/** Decides which voice notices the room gets: a resolved notice when the mic is heard soon after a problem clears, and a one-time first-voice notice once both sides have been heard inside the meeting. */
class VoiceNews {
    private var others = false
    private var mic = false
    private var firstTold = false
    private var problemSeen = false

    fun step(view: MeetingView, micDenied: Boolean, problem: Boolean, recording: Boolean, now: Long): List<RoomNotice> =
        when {
            // A live problem rearms the resolved check and resets its clock.
            problem -> { problemSeen = true; problemGoneAt = -1; emptyList() }
            !recording -> emptyList()
            else -> {
                val said = ArrayList<RoomNotice>(2)
                if (problemSeen) {
                    // The clock starts on the first recording tick after the problem, not when it
                    // ended. For example, a start at 5000 and a tick at 16000 gives 11000 elapsed,
                    // so the check drops silently.
                    val gone = problemGoneAt.takeIf { it >= 0 } ?: now.also { problemGoneAt = it }
                    if (now - gone >= RESOLVED_WAIT_MS) problemSeen = false
                    else if (view.micHeard) {
                        problemSeen = false
                        said += RoomNotice.RESUELTO
                    }
                }
                if (firstTold || view.stage != MeetingStage.INSIDE) said
                else {
                    if (view.othersSounded) others = true
                    // A muted or denied mic also counts as the mic side being settled.
                    if (view.micHeard || view.micMuted || micDenied) mic = true
                    if (others && mic) {
                        firstTold = true
                        said += RoomNotice.PRIMERA_VOZ
                    }
                    said
                }
            }
        }

    private var problemGoneAt = -1L

    companion object { const val RESOLVED_WAIT_MS = 10_000L }
}
