/*
 * Turns an EditorVersion into one INSERT OR REPLACE into editor_versions, so a row that clashes on
 * a unique key is deleted and the new one is written in its place. bind fills the eleven
 * placeholders in the exact column order of createQuery, so the two must change together.
 */
package com.alrerix.android.local

import android.annotation.SuppressLint
import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

@SuppressLint("RestrictedApi")
internal class EditorVersionReplaceInsertAdapter : EntityInsertAdapter<EditorVersion>() {
    protected override fun createQuery(): String =
        "INSERT OR REPLACE INTO `editor_versions` (`id`,`noteId`,`title`,`bodyRef`,`origin`,`createdAt`,`remoteId`,`metadata`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"
    protected override fun bind(statement: SQLiteStatement, `entity`: EditorVersion) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.noteId)
        statement.bindText(3, entity.title)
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
        // The scope is spread over three columns, which in the migrated table lead the composite
        // primary key together with id.
        val _tmpscope: AccountScope = entity.scope
        statement.bindText(9, _tmpscope.accountUserId)
        statement.bindText(10, _tmpscope.environmentId)
        statement.bindText(11, _tmpscope.dataEpoch)
    }
}
