/*
 * Binds a FolderRow to a thirteen-column folders insert. Nullable strings become SQL NULL,
 * booleans become 0/1 integers, and the scope fills the three trailing text columns.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class FolderInsertAdapter : EntityInsertAdapter<FolderRow>() {
    /**
     * A folder that clashes on a unique key replaces the stored row entirely, so every column,
     * including position and pinned, takes the new value.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `folders` (`id`,`remoteId`,`name`,`parentId`,`metadata`,`archived`,`tailOperationId`,`pinned`,`position`,`visibleFields`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: FolderRow) {
        statement.bindText(1, entity.id)
        val _remoteId = entity.remoteId
        // A null remoteId is stored as SQL NULL. parentId and tailOperationId below follow the
        // same pattern.
        if (_remoteId == null) {
            statement.bindNull(2)
        } else {
            statement.bindText(2, _remoteId)
        }
        statement.bindText(3, entity.name)
        val _parentId = entity.parentId
        if (_parentId == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _parentId)
        }
        statement.bindText(5, entity.metadata)
        // archived is stored as 1 for true and 0 for false, and pinned below uses the same
        // encoding.
        statement.bindLong(6, if (entity.archived) 1L else 0L)
        val _tailOperationId = entity.tailOperationId
        if (_tailOperationId == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _tailOperationId)
        }
        statement.bindLong(8, if (entity.pinned) 1L else 0L)
        statement.bindLong(9, entity.position.toLong())
        statement.bindText(10, entity.visibleFields)
        statement.bindText(11, entity.scope.accountUserId)
        statement.bindText(12, entity.scope.environmentId)
        statement.bindText(13, entity.scope.dataEpoch)
    }
}
