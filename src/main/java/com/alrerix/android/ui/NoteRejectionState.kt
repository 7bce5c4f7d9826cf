/*
 * Maps a rejection cause to the recovery actions offered, recomputed on every read of `actions`.
 */
package com.alrerix.android.ui

/** A rejected note save and its cause. */
internal data class NoteRejectionState(val cause: String) {
    /** A validation rejection offers only saving as new or copying; any other
     * cause offers every action. */
    val actions: List<NoteRecoveryAction>
        get() =
            if (cause == "validation") {
                // The match is exact and case-sensitive, and RETRY is left out.
                listOf(NoteRecoveryAction.SAVE_AS_NEW, NoteRecoveryAction.COPY)
            } else {
                // All three actions, in declaration order with RETRY first.
                NoteRecoveryAction.entries
            }
}
