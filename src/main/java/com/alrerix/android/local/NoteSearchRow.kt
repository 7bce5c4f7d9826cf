/*
 * Holds a note's searchable title and body in the FTS4 note_search table, which keeps no key on
 * the note id and no scope that notes use.
 */
package com.alrerix.android.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Fts4
import androidx.room.FtsOptions

@Fts4(tokenizer = FtsOptions.TOKENIZER_UNICODE61)
@Entity(tableName = "note_search")
data class NoteSearchRow(
    @ColumnInfo(name = "noteId") val noteId: String,
    val title: String,
    val body: String,
)
