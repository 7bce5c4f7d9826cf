/*
 * Turns a sequence of stages into one-time steps by remembering the last stage given.
 */
package com.alrerix.android.meeting

// Reports each entry and each end once, on the transition into that stage.
class StageSteps {
    private var acted: MeetingStage = MeetingStage.OPENING
    fun take(next: MeetingStage): StageStep? {
        val prev = acted; acted = next
        return when {
            // Starting from OPENING, INSIDE then INSIDE gives ENTERED then null.
            next == MeetingStage.INSIDE && prev != MeetingStage.INSIDE -> StageStep.ENTERED
            next == MeetingStage.ENDED && prev != MeetingStage.ENDED -> StageStep.ENDED
            else -> null
        }
    }
}
