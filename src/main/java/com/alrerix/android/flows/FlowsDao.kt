/*
 * Room access to the flows database: card and event entities, the outbox of pending operations,
 * their receipts, id mappings and preferences. Plain queries serve one-off reads, while the
 * Flow-returning queries re-emit whenever Room sees their tables change, so screens follow entity
 * edits and outbox state together. Entity writes should go through put rather than write, so that
 * a stored confirmed value survives a replace.
 */
package com.alrerix.android.flows

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.alrerix.android.local.IdMapping
import com.alrerix.android.local.OperationReceipt
import com.alrerix.android.local.OutboxOperation
import kotlinx.coroutines.flow.Flow

@Dao
interface FlowsDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun write(row: FlowEntity)

    /**
     * REPLACE deletes and reinserts the whole row. When the new row has no confirmed value, the
     * stored row is read first and its confirmed value is copied over. A row that has its own
     * confirmed value overwrites the stored one.
     */
    fun put(row: FlowEntity) {
        val stored = row.indexed()
        write(if (stored.confirmed == null) stored.copy(confirmed = row(stored.type, stored.id)?.confirmed) else stored)
    }

    @Query("SELECT * FROM flow_entities WHERE type = :type AND id = :id")
    fun row(type: String, id: String): FlowEntity?

    @Query("SELECT * FROM flow_entities WHERE deleted = 0")
    fun rows(): List<FlowEntity>

    @Query("SELECT * FROM flow_entities WHERE deleted = 1")
    fun trashed(): List<FlowEntity>

    @Query("SELECT * FROM flow_entities WHERE deleted = 0 AND type = :type")
    fun live(type: String): List<FlowEntity>

    /**
     * Matches deleted children as well, unlike rows and live.
     */
    @Query("SELECT * FROM flow_entities WHERE type = :type AND parent IN (:parents)")
    fun children(type: String, parents: List<String>): List<FlowEntity>

    /**
     * Returns the latest at among live cards, or null when there are none.
     */
    @Query("SELECT MAX(at) FROM flow_entities WHERE deleted = 0 AND type = 'card'")
    fun searchStamp(): String?

    @Query("SELECT * FROM flow_entities WHERE type = :type AND remoteId = :remote")
    fun byRemote(type: String, remote: String): List<FlowEntity>

    @Query("SELECT * FROM flow_entities WHERE tail IN (:tails) AND deleted = 0")
    fun byTail(tails: List<String>): List<FlowEntity>

    @Query("SELECT confirmed FROM flow_entities WHERE type = :type AND id = :id")
    fun sequence(type: String, id: String): Long?

    @Query("SELECT * FROM flow_preferences WHERE id = :id")
    fun preference(id: String): FlowPreference?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putPreference(row: FlowPreference)

    @Query("SELECT * FROM flow_preferences ORDER BY pinned DESC, updatedAt DESC, id ASC")
    fun observePreferences(): Flow<List<FlowPreference>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putMapping(row: IdMapping)

    @Query("SELECT * FROM id_mappings WHERE type = :type AND localId = :id")
    fun mapping(type: String, id: String): IdMapping?

    @Query("SELECT localId FROM id_mappings WHERE type = 'flows' AND remoteId = :remote")
    fun localId(remote: String): String?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putOperation(row: OutboxOperation)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun putReceipt(row: OperationReceipt)

    @Query("DELETE FROM flow_entities WHERE type = :type AND id = :id")
    fun remove(type: String, id: String)

    @Query("SELECT * FROM outbox WHERE id = :id")
    fun operation(id: String): OutboxOperation?

    @Query("SELECT * FROM outbox WHERE lane = 'flows' AND state != 'acknowledged' ORDER BY at")
    fun pending(): List<OutboxOperation>

    @Query("SELECT * FROM operation_receipts WHERE id = :id")
    fun receipt(id: String): OperationReceipt?

    @Query("""SELECT o.* FROM flow_entities f JOIN outbox o ON o.documentId = f.id OR o.documentId = f.remoteId
        WHERE f.type = :type AND f.id = :id AND o.kind = :command
        AND (o.state != 'acknowledged' OR o.at >= COALESCE((
            SELECT MIN(p.at) FROM outbox p WHERE p.lane='flows' AND p.kind=:command AND p.state != 'acknowledged'
            AND (p.documentId = f.id OR p.documentId = f.remoteId) AND p.id != o.id
            AND p.at < o.at AND NOT EXISTS (SELECT 1 FROM operation_receipts x WHERE x.lane='flows' AND (x.operationId = p.id OR x.baseOperation = p.id))
        ), o.at))""")
    /**
     * Lists outbox operations of the given kind for one entity, matching each operation's document
     * id to either the entity's local id or its remote id.
     */
    fun acknowledged(type: String, id: String, command: String): List<OutboxOperation>

    /**
     * Returns the same pending set as pending, as an observable stream.
     */
    @Query("SELECT * FROM outbox WHERE lane = 'flows' AND state != 'acknowledged' ORDER BY at ASC")
    fun observeOperations(): Flow<List<OutboxOperation>>

    @Query(
        """SELECT e.id, e.payload, e.trash, e.at, o.state FROM flow_entities e LEFT JOIN outbox o
       ON o.lane = 'flows' AND o.documentId = e.id AND o.id = (SELECT p.id FROM outbox p WHERE p.lane = 'flows'
          AND (p.documentId = e.id OR p.documentId = e.remoteId) ORDER BY p.at
          DESC, p.id DESC LIMIT 1) WHERE e.deleted = 0 AND e.type = 'card' ORDER BY e.trash DESC, e.at DESC"""
    )
    /**
     * Pairs each live card with the state of its newest flows-lane operation, where newest means
     * the latest at with id breaking ties. The LEFT JOIN keeps cards that have no joined
     * operation, and their state is null. Cards sort by trash first, then by newest at.
     */
    fun observe(): Flow<List<FlowRow>>

    @Query(
        """SELECT e.id, e.payload, e.kind, e.at, o.state FROM flow_entities e LEFT JOIN outbox o ON
        o.lane = 'flows' AND o.documentId = e.id AND o.id = (SELECT p.id FROM outbox p WHERE p.lane = 'flows'
        AND (p.documentId = e.id OR p.documentId = e.remoteId) ORDER BY p.at DESC, p.id DESC LIMIT 1)
        WHERE e.deleted = 0 AND e.parent = :flow ORDER BY e.at ASC"""
    )
    /**
     * Uses the same latest-operation state as observe, but for the live children of one flow,
     * oldest first.
     */
    fun observeEvents(flow: String): Flow<List<FlowRow>>

    @Query(
        """SELECT e.at AS opportunityId, f.trash AS type,
        COALESCE(SUM(CASE WHEN r.confirmed IS NOT NULL AND (r.baseOperation IS NOT NULL
              OR r.payload == e.payload OR r.payload IS NULL)
       THEN COALESCE(r.replacement, r.amountMinor) ELSE 0 END), 0) AS amountMinor
        FROM flow_entities e JOIN flow_entities f ON f.type='card' AND f.id=e.parent
        LEFT JOIN flow_entities r ON r.type='receipt' AND r.parent=e.id AND r.deleted=0
        WHERE e.type='timeline_event' AND e.deleted=0 AND f.deleted=0 AND e.kind='amount_changed'
        GROUP BY e.id"""
    )
    /**
     * Returns one row per amount_changed event on a live card, with columns aliased to
     * FlowMetricRow's names. A live receipt under the event counts only if it is confirmed and has
     * a base operation, a null payload or the event's payload, and its replacement wins over
     * amountMinor. For receipts of 500 and of 300 replaced by 250 the sum is 750, and an event
     * with none gives 0.
     */
    fun observeMetrics(): Flow<List<FlowMetricRow>>
}
