/*
 * The watching side of property edits: how the queued property writes of the outbox read back to
 * an open editor. It names the sync status an entity's snapshot is in, turns the pending outbox
 * into per-entity changes (attempts and last error), reconciles the status once nothing is
 * queued, and offers the catalog, an entity's rows and the property outbox as streams that
 * follow the local notes store.
 */
package com.alrerix.android.properties

import android.content.Context
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.local.SyncState
import com.alrerix.android.net.Connectivity
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Where an entity's property snapshot stands against the server. Cached is the state before
 * anything is known; Live means nothing is queued and the server answer is the one shown.
 */
enum class SnapshotStatus { Cached, Queued, RetryWait, NeedsAttention, Live }

/** One open property write of the outbox, as the editors watch it. */
data class PropertyChange(
    val operationId: String,
    val entityId: String,
    val attempts: Int,
    val lastError: String?,
)

/**
 * The property writes still open in [pending] (the outbox without acknowledged operations), in
 * sequence order. [syncState] is the store's sync-state list the caller watches alongside; a
 * property write always lands there too (drafts, receipts, cached answers), so both streams are
 * combined, but the changes themselves come from the outbox alone.
 */
@Suppress("UNUSED_PARAMETER")
fun combinedPropertyChange(syncState: List<SyncState>, pending: List<OutboxOperation>): List<PropertyChange> =
    pending.filter { it.entityType == "property" }
        .sortedBy { it.sequence }
        .map { PropertyChange(it.operationId, it.entityId, it.attempt, it.lastError) }

object PropertyMutationRepository {
    /**
     * The error code an editor shows for a stored lastError. Writes the app settled itself
     * (corrected or resolved locally) carry no error; every other code is passed on as stored
     * ("offline", "storage_full", "validation", …).
     */
    fun propertyErrorCode(lastError: String): String? =
        lastError.takeUnless { it.isBlank() || it == "corrected_locally" || it == "resolved_locally" }
}

/**
 * Whether the entity still waits for its server identity: a note or task without a remote id of
 * its own or through a mapping (its creation has not synced yet). Property writes for it stay
 * queued until then, as PropertiesSynchronizer.drain skips them.
 */
fun PropertiesRepository.isEntityMigrating(entity: PropertyEntity): Boolean = when (entity.type) {
    "note" -> notes.dao.note(entity.id)?.remoteId == null && notes.dao.mapping("note", entity.id)?.remoteId == null
    "task" -> notes.db.tasks().task(entity.id)?.remoteId == null && notes.dao.mapping("task", entity.id)?.remoteId == null
    else -> false
}

/**
 * The status once the entity's queue is looked at: permanent failures need attention, an entity
 * waiting for its identity or queued writes stay queued (waiting for a retry while offline), and
 * with nothing queued the snapshot is live while online. Offline with nothing queued keeps
 * [current], since nothing newer is known.
 */
fun PropertiesRepository.Companion.reconciledStatus(
    current: SnapshotStatus,
    pending: Int,
    permanent: Int,
    migrating: Boolean,
    network: Boolean,
): SnapshotStatus = when {
    permanent > 0 -> SnapshotStatus.NeedsAttention
    migrating -> SnapshotStatus.Queued
    pending > 0 -> if (network) SnapshotStatus.Queued else SnapshotStatus.RetryWait
    !network -> current
    else -> SnapshotStatus.Live
}

/** Whether the device has a network offering internet. */
fun PropertiesRepository.Companion.networkOnline(context: Context): Boolean = Connectivity.online(context)

/**
 * The account's field catalog, read again whenever the store's sync state changes. The catalog
 * is one per account and serves notes, tasks and leads alike, so every definition is offered for
 * [type].
 */
@Suppress("UNUSED_PARAMETER")
fun PropertiesRepository.observeCatalog(type: String): Flow<List<JSONObject>> =
    notes.dao.observeSyncState().map { catalog().map { it.data } }.flowOn(Dispatchers.IO)

/** The rows of one entity's snapshot (cached server rows with the queued writes laid over). */
fun PropertiesRepository.observeEntity(type: String, id: String): Flow<List<PropertyRow>> =
    notes.dao.observeSyncState().map { snapshot(PropertyEntity(type, id)).rows }.flowOn(Dispatchers.IO)

private val outboxScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
private val outboxObservers = ConcurrentHashMap<String, Job>()

/**
 * Calls [onChange] with the open property writes whenever the outbox changes, until
 * [cancelOutboxObserver] is called with the same [name]. A second observer under one name
 * replaces the first.
 */
fun PropertiesRepository.observeOutbox(name: String, onChange: (List<OutboxOperation>) -> Unit) {
    val job = outboxScope.launch {
        notes.dao.observePending().map { all -> all.filter { it.entityType == "property" } }
            .collect { onChange(it) }
    }
    outboxObservers.put(name, job)?.cancel()
}

fun PropertiesRepository.cancelOutboxObserver(name: String) {
    outboxObservers.remove(name)?.cancel()
}

/** A catalog definition as a field. */
fun JSONObject.toPropertyField(): PropertyField = PropertyField(toString())
