/*
 * Writes one name/value pair into sync_state with its three scope columns. A row that clashes on a
 * unique key is replaced by the new one, so writing again overwrites rather than fails.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class SyncStateInsertAdapter : EntityInsertAdapter<SyncState>() {
    override fun createQuery(): String = "INSERT OR REPLACE INTO `sync_state` (`name`,`value`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: SyncState) {
        statement.bindText(1, entity.name)
        statement.bindText(2, entity.value)
        statement.bindText(3, entity.scope.accountUserId)
        statement.bindText(4, entity.scope.environmentId)
        statement.bindText(5, entity.scope.dataEpoch)
    }
}
