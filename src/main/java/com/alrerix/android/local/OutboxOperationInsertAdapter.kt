/*
 * Writes an OutboxOperation into the outbox table using twenty parameters. They cover the command
 * and its target entity, ordering and dependency data, delivery state with attempt and retry time,
 * an optional envelope and last error, and scope.
 */
package com.alrerix.android.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class OutboxOperationInsertAdapter : EntityInsertAdapter<OutboxOperation>() {
    /**
     * OR REPLACE means inserting a row that clashes on a unique key replaces it. This lets state,
     * attempt, retryAt and lastError be rewritten by inserting the whole row again.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `outbox` (`operationId`,`entityType`,`entityId`,`command`,`sequence`,`payload`,`bodyRef`,`baseHash`,`dependsOn`,`saveSessionId`,`deviceId`,`state`,`attempt`,`retryAt`,`envelope`,`envelopeHash`,`lastError`,`accountUserId`,`environmentId`,`dataEpoch`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
    override fun bind(statement: SQLiteStatement, entity: OutboxOperation) {
        statement.bindText(1, entity.operationId)
        statement.bindText(2, entity.entityType)
        statement.bindText(3, entity.entityId)
        statement.bindText(4, entity.command)
        statement.bindLong(5, entity.sequence)
        statement.bindText(6, entity.payload)
        val _bodyRef = entity.bodyRef
        if (_bodyRef == null) {
            statement.bindNull(7)
        } else {
            statement.bindText(7, _bodyRef)
        }
        // baseHash may be null and is then stored as SQL NULL. dependsOn and saveSessionId below
        // are always bound as text.
        val _baseHash = entity.baseHash
        if (_baseHash == null) {
            statement.bindNull(8)
        } else {
            statement.bindText(8, _baseHash)
        }
        statement.bindText(9, entity.dependsOn)
        statement.bindText(10, entity.saveSessionId)
        statement.bindText(11, entity.deviceId)
        statement.bindText(12, entity.state)
        // attempt is widened with toLong, while retryAt is already a Long and is bound as is.
        statement.bindLong(13, entity.attempt.toLong())
        statement.bindLong(14, entity.retryAt)
        // envelope, envelopeHash and lastError are each optional and bind NULL when absent.
        val _envelope = entity.envelope
        if (_envelope == null) {
            statement.bindNull(15)
        } else {
            statement.bindText(15, _envelope)
        }
        val _envelopeHash = entity.envelopeHash
        if (_envelopeHash == null) {
            statement.bindNull(16)
        } else {
            statement.bindText(16, _envelopeHash)
        }
        val _lastError = entity.lastError
        if (_lastError == null) {
            statement.bindNull(17)
        } else {
            statement.bindText(17, _lastError)
        }
        statement.bindText(18, entity.scope.accountUserId)
        statement.bindText(19, entity.scope.environmentId)
        statement.bindText(20, entity.scope.dataEpoch)
    }
}
