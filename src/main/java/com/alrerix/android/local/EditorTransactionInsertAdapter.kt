/*
 * Inserts an EditorTransaction into editor_transactions with its scope columns. It is a numbered
 * step for a note, with generation, body, title, operation id and an optional engine position.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class EditorTransactionInsertAdapter : EntityInsertAdapter<EditorTransaction>() {
    /**
     * OR ABORT turns a clashing row into an error instead of an overwrite, so this adapter never
     * replaces a transaction that is already stored.
     */
    override fun createQuery(): String = "INSERT OR ABORT INTO `editor_transactions` (`noteId`,`sequence`,`generation`,`bodyRef`,`title`,`operationId`,`formatVersion`,`engineGeneration`,`engineSeq`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: EditorTransaction) {
        statement.bindText(1, entity.noteId)
        statement.bindLong(2, entity.sequence)
        statement.bindLong(3, entity.generation.toLong())
        statement.bindText(4, entity.bodyRef)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.operationId)
        statement.bindLong(7, entity.formatVersion.toLong())
        val _engineGeneration = entity.engineGeneration
        if (_engineGeneration == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _engineGeneration)
        }
        val _engineSeq = entity.engineSeq
        // engineSeq is a nullable Long, so it needs its own null check before bindLong. sequence
        // and generation above are always set.
        if (_engineSeq == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _engineSeq)
        }
        statement.bindText(10, entity.scope.accountUserId)
        statement.bindText(11, entity.scope.environmentId)
        statement.bindText(12, entity.scope.dataEpoch)
    }
}
