/*
 * Turns the page's reply to one end-for-everyone request, or its timeout, into a single outcome.
 * asked() must come first; then whichever of answered() or timedOut() arrives first clears the
 * wait, so the other returns null. told() then drops a TELL once the call has ended.
 */
package com.alrerix.android.meeting

/**
 * Tracks one request to end the meeting for everyone. Movement here comes only
 * from the page's answer to that request or from the timeout.
 */
class EndForAll {

    enum class Outcome {
        /** It took — the call is being closed. */
        CLOSE,

        /** It did not take; the page is told. */
        TELL,
    }

    companion object {
        /** How long to wait for the page's answer before giving up. */
        const val WAIT_MS = 8000L

        /** Once the call has ended, a TELL is dropped. */
        fun told(outcome: Outcome, ended: Boolean): Outcome? =
            if (ended && outcome == Outcome.TELL) null else outcome
    }

    private var waiting = false

    fun asked() {
        waiting = true
    }

    /** The page answered the one question we asked. */
    fun answered(control: PageControl, ok: Boolean): Outcome? {
        // Replies for any other control, or with no request pending, change nothing and yield
        // null.
        if (!waiting || control != PageControl.END_FOR_ALL) return null
        waiting = false
        return if (ok) Outcome.CLOSE else Outcome.TELL
    }

    /** The page said nothing in time; an answer arriving later is ignored. */
    fun timedOut(): Outcome? {
        if (!waiting) return null
        waiting = false
        return Outcome.TELL
    }
}
