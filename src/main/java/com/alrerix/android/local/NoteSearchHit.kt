/*
 * Carries one full-text search result: the matched note id and an excerpt.
 */
package com.alrerix.android.local

import androidx.room.ColumnInfo

data class NoteSearchHit(
    @ColumnInfo(name = "noteId") val noteId: String,
    val excerpt: String,
)
