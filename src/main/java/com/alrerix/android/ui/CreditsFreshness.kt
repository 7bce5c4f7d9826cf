/*
 * Summarizes the last credits read as one of three states: up to date, updating or failed.
 */
package com.alrerix.android.ui

// State of the last credits read: still updating, failed, and when it was read.
data class CreditsFreshness(val updating: Boolean = false, val failed: Boolean = false, val readAt: Long = 0) {
    /**
     * True only when the read is neither updating nor failed.
     */
    val current get() = !updating && !failed

    /**
     * Example for of: reading with readAt 0 and now 90000 gives updating, since 90000 > 60000. At
     * now 30000 it does not.
     */
    companion object {
        // Age after which a read in flight marks the credits as updating.
        const val AGE_MS = 60_000L

        // A failed read takes precedence over one in flight; a read in flight only
        // counts as updating once the last read is older than AGE_MS.
        fun of(reading: Boolean, failed: Boolean, readAt: Long, now: Long) =
            CreditsFreshness(updating = reading && !failed && now - readAt > AGE_MS, failed = failed, readAt = readAt)
    }
}
