/*
 * Stores property values, drafts and a field catalog for notes and tasks in the local notes store,
 * and turns property edits into ordered outbox writes. Server responses are cached per entity
 * under a sync-state key. snapshot reads that cache and lays the queued writes over it, so edits
 * show before they sync, then builds display labels for tags and relations. enqueue chains each
 * new write for a field onto the previous pending one through sequence and dependsOnJson, then
 * clears that field's draft. resolve and a rejected chain first acknowledge the older operations
 * with receipts. Writes run inside notes.db.durable.
 */
package com.alrerix.android.properties

import com.alrerix.android.flows.tr
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NotesDao
import com.alrerix.android.local.OperationReceipt
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.local.SyncState
import java.io.IOException
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PropertiesRepository(val notes: LocalNotesStore) {
    /** Holds the status helpers of PropertyMutationRepository.kt (reconciledStatus, networkOnline). */
    companion object {}

    private val dao: NotesDao get() = notes.dao

    private fun cacheKey(entity: PropertyEntity) = "properties:${entity.key}"

    fun cached(entity: PropertyEntity): JSONObject? =
        dao.syncState(cacheKey(entity))?.value?.let { JSONObject(notes.body(it)) }

    fun accept(entity: PropertyEntity, response: JSONObject) {
        notes.db.durable { dao.putSyncState(SyncState(notes.scope, cacheKey(entity), notes.putBody(response.toString()))) }
    }

    fun pending(entity: PropertyEntity): List<OutboxOperation> =
        dao.pending().filter { it.entityType == "property" && it.entityId == entity.key }
            .sortedBy { it.sequence }

    fun snapshot(entity: PropertyEntity): PropertySnapshot {
        // With nothing cached, the overlay starts from an empty snapshot, so a snapshot can
        // consist only of queued writes.
        val base = cached(entity)?.let(PropertySnapshot::parse) ?: PropertySnapshot()
        val byField = base.rows.associateBy { it.field.key }.toMutableMap()
        // Overlay queued local writes on top of the cached server rows.
        for (operation in pending(entity)) {
            val value = JSONObject(operation.payload)
            val field = PropertyField(value.getJSONObject("field").toString())
            // A field known only from the queue is added after the existing rows: with three rows
            // in the map it gets order 3.
            val current = byField[field.key] ?: PropertyRow(field, "{}", byField.size < 2, order = byField.size)
            // Operations come sorted by sequence, so a later write to the same field replaces an
            // earlier one and the last queued value is shown. A needs_resolution state always
            // shows the conflict error; otherwise an earlier error is kept, or a retry message
            // appears if the operation recorded a lastError.
            byField[field.key] = current.copy(
                valueJson = JSONObject().put("value", value.get("value"))
                    .put("revision", value.getLong("expectedRevision"))
                    .put("removed", value.optBoolean("removed")).toString(),
                pending = true,
                error = if (operation.state == "needs_resolution") propertyConflict else current.error ?: operation.lastError?.let { tr("No se pudo sincronizar. Reintenta", "Could not sync. Try again") },
                operationId = operation.operationId,
            )
        }
        // The entity's own metadata is read only to fill in missing timestamps below.
        val source = when (entity.type) {
            "note" -> dao.note(entity.id)?.metadata?.let(::JSONObject)
            "task" -> notes.db.tasks().task(entity.id)?.json?.let(::JSONObject)
            else -> null
        }
        val labels = mutableMapOf(notes.scope.accountUserId to tr("Tú", "You"))
        // Tag names are loaded only when a tags field is present. Each name is registered under
        // both the local and the mapped remote id, so a value that holds either form gets a label.
        if (byField.values.any { it.field.kind == "tags" }) dao.editorTags().forEach { tag ->
            labels[tag.id] = tag.name
            dao.mapping("tag", tag.id)?.remoteId?.let { labels[it] = tag.name }
        }
        byField.values.filter { it.field.kind == "relation" }
            .flatMap { row -> (row.value as? JSONArray)?.objects().orEmpty() }.forEach { reference ->
                val type = reference.getString("type")
                val id = reference.getString("id")
                // A reference may hold a remote id; it is mapped to a local id to find the title,
                // but the label is stored under the id as it appears in the value.
                val local = dao.localMapping(type, id)?.localId ?: id
                val title = when (type) {
                    "note" -> dao.note(local)?.title
                    "task" -> notes.db.tasks().task(local)?.json?.let { JSONObject(it).optString("title") }
                    else -> null
                }
                title?.let { labels[id] = it }
            }
        val rows = byField.values.sortedBy { it.order }.map { it.copy(displayValue = propertyValueLabel(it.field, it.value, labels)) }
        // Cached server timestamps take precedence; the entity's own values fill in only when the
        // cache lacks them and they are numeric.
        return base.copy(
            rows = rows,
            createdAt = base.createdAt ?: (source?.opt("createdAt") as? Number)?.toLong(),
            updatedAt = base.updatedAt ?: (source?.opt("updatedAt") as? Number)?.toLong(),
        )
    }

    @Throws(JSONException::class)
    fun drafts(entity: PropertyEntity): Map<String, JSONObject> {
        val prefix = "propertyDraft:${entity.key}:"
        return dao.syncStates(prefix).associate {
            it.name.removePrefix(prefix) to JSONObject(notes.body(it.value))
        }
    }

    /**
     * With a fieldKey only that field's draft is checked. Without one, the entity-level draft is
     * returned, falling back to any per-field draft.
     */
    fun draft(entity: PropertyEntity, fieldKey: String? = null): JSONObject? {
        dao.syncState("propertyDraft:${entity.key}${fieldKey?.let { ":$it" }.orEmpty()}")
            ?.value?.let { return JSONObject(notes.body(it)) }
        if (fieldKey != null) return null
        return drafts(entity).values.firstOrNull()
    }

    /**
     * The same body is written under the entity-level key and the per-field key, so the latest
     * draft is found both ways.
     */
    fun saveDraft(entity: PropertyEntity, draft: JSONObject): Unit? =
        notes.db.durable {
            val body = notes.putBody(draft.toString())
            dao.putSyncState(SyncState(notes.scope, "propertyDraft:${entity.key}", body))
            draft.optJSONObject("field")?.getString("key")?.let { field ->
                dao.putSyncState(SyncState(notes.scope, "propertyDraft:${entity.key}:$field", body))
            }
        }

    fun enqueue(
        entity: PropertyEntity,
        field: PropertyField,
        value: Any?,
        revision: Long,
        create: Boolean = false,
        removed: Boolean = false,
    ): String = notes.db.durable {
        val draft = draft(entity, field.key)
        // The draft's base operation counts only if its receipt says "saved".
        val baseOperation = draft?.optString("baseOperationId")?.takeIf { it.isNotBlank() }?.let(dao::receipt)
            ?.result?.let(::JSONObject)?.takeIf { it.optString("status") == "saved" }
        // The revision is chosen in this order: saved receipt, draft expectedRevision, caller's
        // revision. A saved receipt with revision 7 wins over a draft saying 5 and an argument of
        // 3.
        val expected = baseOperation?.getLong("revision") ?: (draft?.opt("expectedRevision") as? Number)?.toLong() ?: revision
        val existing = pending(entity).filter {
            JSONObject(it.payload).getJSONObject("field").getString("key") == field.key
        }
        // A rejected write restarts the chain: acknowledge the old operations and write anew.
        val rejectedHistory = existing.any { it.state == "rejected_preserved" }
        if (rejectedHistory) {
            existing.forEach { operation ->
                dao.putReceipt(OperationReceipt(notes.scope, operation.operationId, operation.payload,
                    entity.id, null, operation.sequence, System.currentTimeMillis()))
                dao.putOperation(operation.copy(state = "acknowledged", lastError = "corrected_locally"))
            }
        }
        // The new write chains onto the last pending write for this field. Pending sequences 1 and
        // 2 give sequence 3, depending on operation 2. After a rejection the chain restarts at 1
        // with no dependency.
        val previous = existing.takeUnless { rejectedHistory }?.lastOrNull()
        val operationId = UUID.randomUUID().toString()
        // After a rejection the create flag is carried over if any acknowledged write in the chain
        // had it, so the new chain still creates the value.
        dao.putOperation(OutboxOperation(
            scope = notes.scope,
            operationId = operationId,
            entityType = "property",
            entityId = entity.key,
            command = "write",
            sequence = (previous?.sequence ?: 0L) + 1L,
            payload = JSONObject().put("entity", entity.json()).put("field", field.data)
                .put("value", value ?: JSONObject.NULL).put("expectedRevision", expected)
                .put("create", create || rejectedHistory && existing.any { JSONObject(it.payload).optBoolean("create") })
                .put("removed", removed).toString(),
            bodyRef = null,
            baseHash = null,
            dependsOn = JSONArray(listOfNotNull(previous?.operationId)).toString(),
            saveSessionId = operationId,
            deviceId = notes.deviceId,
        ))
        clearDraft(entity, field)
        operationId
    }

    private fun clearDraft(entity: PropertyEntity, field: PropertyField) {
        dao.deleteSyncState("propertyDraft:${entity.key}:${field.key}")
        // The entity-level draft is removed only when it belongs to this field, so another field's
        // latest draft survives.
        if (draft(entity)?.optJSONObject("field")?.optString("key") == field.key)
            dao.deleteSyncState("propertyDraft:${entity.key}")
    }

    fun retry(entity: PropertyEntity) {
        notes.db.durable {
            // Operations waiting on a conflict decision stay untouched. All others become due at
            // once through nextAttemptAt 0.
            pending(entity).filter { it.state != "needs_resolution" }.forEach {
                dao.putOperation(it.copy(state = "pending", retryAt = 0L))
            }
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun prepareReferences(field: PropertyField, value: Any?): Any? {
        // Only tags values need id translation; other kinds and non-object values return
        // unchanged. The object is rebuilt from its string before "ids" is replaced.
        if (field.kind != "tags") return value
        val draft = value as? JSONObject ?: return value
        return JSONObject(draft.toString()).put("ids", JSONArray(draft.getJSONArray("ids").strings().map { id ->
            dao.mapping("tag", id)?.remoteId ?: run {
                // A tag still waiting for its creation to sync has no remote id yet.
                if (dao.pending().any { it.entityType == "editor_tag" && it.entityId == id && it.command == "createTag" })
                    // The caller sees an IOException and can try again once the tag's creation has
                    // synced.
                    throw IOException("tag_wait")
                id
            }
        }))
    }

    fun resolve(entity: PropertyEntity, field: PropertyField, keepMine: Boolean) {
        notes.db.durable {
            val operations = pending(entity)
                .filter { JSONObject(it.payload).getJSONObject("field").getString("key") == field.key }
            // The check throws IllegalStateException unless this field has a conflict waiting.
            check(operations.any { it.state == "needs_resolution" })
            // The last operation in sequence order holds the user's most recent value for the
            // field.
            val value = JSONObject(operations.last().payload)
            operations.forEach { operation ->
                dao.putReceipt(OperationReceipt(notes.scope, operation.operationId, operation.payload,
                    entity.id, null, operation.sequence, System.currentTimeMillis()))
                dao.putOperation(operation.copy(state = "acknowledged", lastError = "resolved_locally"))
            }
            clearDraft(entity, field)
            // keepMine writes the user's value again against the cached server row's revision, or
            // 0 if there is none. Without keepMine the local writes stay acknowledged and the
            // cached server value is shown.
            if (keepMine) {
                val row = cached(entity)?.let(PropertySnapshot::parse)?.rows?.firstOrNull {
                    it.field.key == field.key
                }
                enqueue(entity, row?.field ?: field, value.opt("value"), row?.revision ?: 0L,
                    removed = value.optBoolean("removed"))
            }
        }
    }

    /**
     * With no catalog stored, the result is an empty list.
     */
    fun catalog(): List<PropertyField> =
        dao.syncState("propertyCatalog")?.value?.let {
            JSONArray(notes.body(it)).objects().map { field -> PropertyField(field.toString()) }
        } ?: emptyList()

    fun acceptCatalog(fields: List<PropertyField>, reset: Boolean = false) {
        notes.db.durable {
            // associateBy keeps the last entry per id, so incoming fields replace stored ones with
            // the same id. reset discards the stored fields first.
            val merged = ((if (reset) emptyList() else catalog()) + fields)
                .associateBy { it.id }.values
            dao.putSyncState(SyncState(notes.scope, "propertyCatalog",
                notes.putBody(JSONArray(merged.map { it.data }).toString())))
        }
    }
}
