/*
 * Updates an editor_bases row from an EditorBase. The SET clause rewrites all fourteen columns,
 * and the WHERE clause picks the row by scope, noteId and generation taken from the same entity,
 * so those key columns keep their values and only the others change.
 */
package com.alrerix.android.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class EditorBaseUpdateAdapter : EntityDeleteOrUpdateAdapter<EditorBase>() {
    /**
     * OR ABORT makes a constraint violation raise an error and leave the row unchanged. A WHERE
     * clause that matches no row simply updates nothing.
     */
    override fun createQuery(): String = "UPDATE OR ABORT `editor_bases` SET `noteId` = ?,`generation` = ?,`bodyRef` = ?,`title` = ?,`contentHash` = ?,`saveSessionId` = ?,`formatVersion` = ?,`editorDocumentRef` = ?,`engineGeneration` = ?,`engineThroughSeq` = ?,`engineRevision` = ?,`accountUserId` = ?,`environmentId` = ?,`dataEpoch` = ? WHERE `accountUserId` = ? AND `environmentId` = ? AND `dataEpoch` = ? AND `noteId` = ? AND `generation` = ?"
    override fun bind(statement: SQLiteStatement, entity: EditorBase) {
        statement.bindText(1, entity.noteId)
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
        statement.bindLong(10, entity.engineThroughSeq)
        statement.bindLong(11, entity.engineRevision)
        statement.bindText(12, entity.scope.accountUserId)
        statement.bindText(13, entity.scope.environmentId)
        statement.bindText(14, entity.scope.dataEpoch)
        // Primary key values for the WHERE clause (parameters 15-19)
        statement.bindText(18, entity.noteId)
        statement.bindLong(19, entity.generation.toLong())
        statement.bindText(15, entity.scope.accountUserId)
        statement.bindText(16, entity.scope.environmentId)
        statement.bindText(17, entity.scope.dataEpoch)
    }
}
