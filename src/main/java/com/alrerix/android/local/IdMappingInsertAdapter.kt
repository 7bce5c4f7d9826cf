/*
 * Stores an IdMapping in the id_map table. It pairs a localId with a remoteId for an entityType,
 * scoped by account, environment and data epoch.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class IdMappingInsertAdapter : EntityInsertAdapter<IdMapping>() {
    /**
     * A clashing row is replaced, so writing a mapping for an existing key overwrites its stored
     * remoteId.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `id_map` (`entityType`,`localId`,`remoteId`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: IdMapping) {
        statement.bindText(1, entity.entityType)
        statement.bindText(2, entity.localId)
        statement.bindText(3, entity.remoteId)
        statement.bindText(4, entity.scope.accountUserId)
        statement.bindText(5, entity.scope.environmentId)
        statement.bindText(6, entity.scope.dataEpoch)
    }
}
