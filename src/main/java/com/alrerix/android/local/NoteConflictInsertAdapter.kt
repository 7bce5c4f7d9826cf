/*
 * Records a NoteConflict in the conflicts table with its scope columns. It holds the operation and
 * note, local and remote body references, titles, hashes, remote metadata, a sequence, a kind and
 * a resolved flag.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class NoteConflictInsertAdapter : EntityInsertAdapter<NoteConflict>() {
    /**
     * A conflict that clashes with a stored row on a unique key replaces it. This means a conflict
     * can be rewritten, for example with resolved set, by inserting the whole row again.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `conflicts` (`operationId`,`noteId`,`localBodyRef`,`remoteBodyRef`,`baseHash`,`localTitle`,`remoteTitle`,`remoteHash`,`remoteMetadata`,`sequence`,`kind`,`resolved`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: NoteConflict) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.noteId)
        statement.bindText(3, entity.localBodyRef)
        // remoteBodyRef, baseHash and remoteHash are optional and store NULL when absent.
        // localBodyRef, both titles and remoteMetadata are always text.
        val _remoteBodyRef = entity.remoteBodyRef
        if (_remoteBodyRef == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _remoteBodyRef)
        }
        val _baseHash = entity.baseHash
        if (_baseHash == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _baseHash)
        }
        statement.bindText(6, entity.localTitle)
        statement.bindText(7, entity.remoteTitle)
        val _remoteHash = entity.remoteHash
        if (_remoteHash == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _remoteHash)
        }
        statement.bindText(9, entity.remoteMetadata)
        statement.bindLong(10, entity.sequence)
        statement.bindText(11, entity.kind)
        // resolved is stored as 1 for true and 0 for false.
        statement.bindLong(12, if (entity.resolved) 1L else 0L)
        statement.bindText(13, entity.scope.accountUserId)
        statement.bindText(14, entity.scope.environmentId)
        statement.bindText(15, entity.scope.dataEpoch)
    }
}
