/*
 * Ties a hold flag to the lifetime of a live take. ended always releases the hold, even when
 * ending the take throws, because the release sits in a finally block.
 */
package com.alrerix.android.capture

// Pairs taking the hold with ending the take and releasing the hold.
class LiveCaptureHold(private val take: LiveTake, private val hold: (Boolean) -> Unit) {
    fun start(record: () -> Unit) {
        // The hold is taken before recording starts; if recording throws, the take is ended and
        // the hold released before the error propagates.
        hold(true)
        try {
            record()
        } catch (error: Exception) {
            ended()
            throw error
        }
    }

    fun ended() {
        try {
            take.ended()
        } finally {
            hold(false)
        }
    }
}
