/*
 * Maps an EditorRelationRow onto the eight parameters of an editor_relations insert, with its
 * scope stored as three plain text columns.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class EditorRelationInsertAdapter : EntityInsertAdapter<EditorRelationRow>() {
    /**
     * OR REPLACE means a row that clashes on a unique key is deleted and this one is written
     * instead, so re-inserting a relation overwrites it.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `editor_relations` (`id`,`fromType`,`fromId`,`toType`,`toId`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: EditorRelationRow) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.fromType)
        statement.bindText(3, entity.fromId)
        statement.bindText(4, entity.toType)
        statement.bindText(5, entity.toId)
        statement.bindText(6, entity.scope.accountUserId)
        statement.bindText(7, entity.scope.environmentId)
        statement.bindText(8, entity.scope.dataEpoch)
    }
}
