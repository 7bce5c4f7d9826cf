/*
 * Uses the same column mapping as the REPLACE adapter for editor_versions, but with INSERT OR
 * ABORT. A row whose key already exists makes the statement fail and undoes that statement's
 * changes instead of overwriting the old row.
 */
package com.alrerix.android.local

import android.annotation.SuppressLint
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@SuppressLint("RestrictedApi")
internal class EditorVersionAbortInsertAdapter : EntityInsertAdapter<EditorVersion>() {
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `editor_versions` (`id`,`noteId`,`title`,`bodyRef`,`origin`,`createdAt`,`remoteId`,`metadata`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
    protected override fun bind(statement: SQLiteStatement, `entity`: EditorVersion) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.noteId)
        statement.bindText(3, entity.title)
        // bodyRef and remoteId may be null and are then bound as SQL NULL. The table built in the
        // 3-to-4 migration allows NULL for both, while metadata and the other text columns must be
        // non-null.
        val _tmpbodyRef: String? = entity.bodyRef
        if (_tmpbodyRef == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _tmpbodyRef)
        }
        statement.bindText(5, entity.origin)
        statement.bindLong(6, entity.createdAt)
        val _tmpremoteId: String? = entity.remoteId
        if (_tmpremoteId == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tmpremoteId)
        }
        statement.bindText(8, entity.metadata)
        val _tmpscope: AccountScope = entity.scope
        statement.bindText(9, _tmpscope.accountUserId)
        statement.bindText(10, _tmpscope.environmentId)
        statement.bindText(11, _tmpscope.dataEpoch)
    }
}
