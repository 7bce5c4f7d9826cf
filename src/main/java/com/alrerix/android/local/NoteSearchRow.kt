/*
 * Holds a note's searchable title and body in the note_search table, keyed by note id alone,
 * without the scope that notes use.
 */
package com.alrerix.android.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "note_search")
data class NoteSearchRow(
    @PrimaryKey @ColumnInfo(name = "note_id") val noteId: String,
    val title: String,
    val body: String,
)
