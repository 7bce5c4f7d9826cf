/*
 * Recovery choices for a rejected save; declaration order fixes the order that `entries` returns.
 */
package com.alrerix.android.ui

import com.alrerix.android.R

/**
 * Actions offered after a rejected note save; [label] is a string resource.
 */
internal enum class NoteRecoveryAction(val label: Int) {
    RETRY(R.string.notes_retry),
    SAVE_AS_NEW(R.string.notes_save_as_new),
    COPY(R.string.notes_copy_text),
}
