/*
 * Binds an EditorBase to a fourteen-column insert into editor_bases. The columns cover note id,
 * generation, body, title, hash, save session, format version, optional editor and engine fields,
 * and scope.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class EditorBaseInsertAdapter : EntityInsertAdapter<EditorBase>() {
    /**
     * OR ABORT makes a key clash raise an error and leaves the row unwritten, so this adapter
     * never overwrites a base. Changes to existing rows go through EditorBaseUpdateAdapter.
     */
    override fun createQuery(): String = "INSERT OR ABORT INTO `editor_bases` (`noteId`,`generation`,`bodyRef`,`title`,`contentHash`,`saveSessionId`,`formatVersion`,`editorDocumentRef`,`engineGeneration`,`engineThroughSeq`,`engineRevision`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: EditorBase) {
        statement.bindText(1, entity.noteId)
        // generation and formatVersion are widened with toLong because the statement binds
        // integers only as Long.
        statement.bindLong(2, entity.generation.toLong())
        statement.bindText(3, entity.bodyRef)
        statement.bindText(4, entity.title)
        statement.bindText(5, entity.contentHash)
        statement.bindText(6, entity.saveSessionId)
        statement.bindLong(7, entity.formatVersion.toLong())
        val _editorDocumentRef = entity.editorDocumentRef
        if (_editorDocumentRef == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _editorDocumentRef)
        }
        val _engineGeneration = entity.engineGeneration
        if (_engineGeneration == null) {
            statement.bindNull(9)
        } else {
            statement.bindText(9, _engineGeneration)
        }
        // engineThroughSeq and engineRevision are bound directly as Long and are never null here,
        // while engineGeneration above may be NULL.
        statement.bindLong(10, entity.engineThroughSeq)
        statement.bindLong(11, entity.engineRevision)
        statement.bindText(12, entity.scope.accountUserId)
        statement.bindText(13, entity.scope.environmentId)
        statement.bindText(14, entity.scope.dataEpoch)
    }
}
