/*
 * Adds one note's title and body to the FTS4 note_search index. FTS4 keeps no key on noteId, so
 * each call adds a row even when that note is already indexed.
 */
package com.alrerix.android.local

import android.annotation.SuppressLint
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@SuppressLint("RestrictedApi")
internal class NoteSearchInsertAdapter : EntityInsertAdapter<NoteSearchRow>() {
    protected override fun createQuery(): String = "INSERT OR ABORT INTO `note_search` (`noteId`,`title`,`body`) VALUES (?,?,?)"
    protected override fun bind(statement: SQLiteStatement, `entity`: NoteSearchRow) {
        statement.bindText(1, entity.noteId)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.body)
    }
}
