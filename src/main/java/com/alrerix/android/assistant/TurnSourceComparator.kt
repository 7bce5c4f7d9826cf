/*
 * Orders note rows newest first, because b's updatedAt is compared against a's.
 */
package com.alrerix.android.assistant

import com.alrerix.android.local.NoteRow
import kotlin.comparisons.compareValues

private class TurnSourceComparator : Comparator<NoteRow> {
    override fun compare(a: NoteRow, b: NoteRow) = compareValues(b.updatedAt, a.updatedAt)
}
