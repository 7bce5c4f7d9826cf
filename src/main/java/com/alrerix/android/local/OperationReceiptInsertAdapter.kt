/*
 * Stores an OperationReceipt in operation_receipts under the scope columns. It holds an operation
 * id with its result, remote id, optional content hash, sequence and receivedAt value.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OperationReceiptInsertAdapter : EntityInsertAdapter<OperationReceipt>() {
    /**
     * A receipt that clashes on a unique key replaces the stored one rather than raising an error.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `operation_receipts` (`operationId`,`result`,`remoteId`,`contentHash`,`sequence`,`receivedAt`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: OperationReceipt) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.result)
        statement.bindText(3, entity.remoteId)
        // A null contentHash binds SQL NULL, while sequence and receivedAt are non-null Longs
        // bound directly.
        val _contentHash = entity.contentHash
        if (_contentHash == null) {
            statement.bindNull(4)
        } else {
            statement.bindText(4, _contentHash)
        }
        statement.bindLong(5, entity.sequence)
        statement.bindLong(6, entity.receivedAt)
        statement.bindText(7, entity.scope.accountUserId)
        statement.bindText(8, entity.scope.environmentId)
        statement.bindText(9, entity.scope.dataEpoch)
    }
}
