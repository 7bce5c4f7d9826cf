/*
 * Orders note rows newest first by comparing updatedAt with the two arguments swapped.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.NoteRow

import kotlin.comparisons.compareValues

class NoteRowUpdatedAtDescending : Comparator<NoteRow> {
    override fun compare(left: NoteRow, right: NoteRow): Int = compareValues(right.updatedAt, left.updatedAt)
}
