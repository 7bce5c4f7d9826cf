/*
 * Writes a RemoteShadow into remote_shadow with its three scope columns. It holds an entity type
 * and id, metadata, an optional content hash and body reference, and an archived flag.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class RemoteShadowInsertAdapter : EntityInsertAdapter<RemoteShadow>() {
    /**
     * OR REPLACE makes a write that clashes on a unique key overwrite the earlier row rather than
     * fail.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `remote_shadow` (`entityType`,`id`,`metadata`,`contentHash`,`bodyRef`,`archived`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: RemoteShadow) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.id)
        statement.bindText(3, entity.metadata)
        val _contentHash = entity.contentHash
        // contentHash and bodyRef are optional, and null binds SQL NULL, so a row can hold
        // metadata without a body reference.
        if (_contentHash == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _contentHash)
        }
        val _bodyRef = entity.bodyRef
        if (_bodyRef == null) {
            statement.bindNull(5)
        } else {
            statement.bindText(5, _bodyRef)
        }
        // archived is stored as 1 or 0.
        statement.bindLong(6, if (entity.archived) 1L else 0L)
        statement.bindText(7, entity.scope.accountUserId)
        statement.bindText(8, entity.scope.environmentId)
        statement.bindText(9, entity.scope.dataEpoch)
    }
}
