/*
 * Maintains the local table of entity links and queues link or unlink requests to the outbox.
 * Projection replaces the whole table with server rows. The two queue functions record an
 * operation, rewrite the table at once to show the change, and tag the relations sync state with
 * that operation id.
 */
package com.alrerix.android.local

import com.alrerix.android.vault.VaultIds
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

const val EDITOR_RELATIONS = "editor:relations"

fun LocalNotesStore.projectEditorRelations(rows: JSONArray) = db.durable {
    // Clearing first makes the table mirror exactly the given rows, with each linkId as the row
    // id.
    dao.clearEditorRelations()
    dao.putEditorRelations((0 until rows.length()).map { index ->
        rows.getJSONObject(index).let {
            val fromType = it.getString("fromType")
            // Only note ends are translated to local ids; other types keep the server id.
            val fromId = localEntityId(it.getString("fromType"), it.getString("fromId"))
            val toType = it.getString("toType")
            val toId = localEntityId(it.getString("toType"), it.getString("toId"))
            EditorRelationRow(scope, it.getString("linkId"), fromType, fromId, toType, toId)
        }
    })
    dao.putSyncState(SyncState(scope, EDITOR_RELATIONS, "ready"))
}

// Note ids coming from the server are mapped to their local ids when a mapping exists.
private fun LocalNotesStore.localEntityId(type: String, id: String): String =
    if (type == "note") dao.localMapping(type, id)?.localId ?: id else id

fun LocalNotesStore.queueEditorRelation(noteId: String, targetId: String, add: Boolean) = db.durable {
    // Rejects self-links, vault ids, and notes that are missing or belong to another scope.
    check(noteId != targetId)
    check(!VaultIds.isVault(noteId) && !VaultIds.isVault(targetId)) { "vault_taxonomy" }
    check(dao.note(noteId)?.scope == scope && dao.note(targetId)?.scope == scope)
    val operationId = UUID.randomUUID().toString()
    // Sorting makes the entity id independent of direction: linking b to a or a to b both give
    // "a:b", so both chain on the same pending operation.
    val ends = listOf(noteId, targetId).sorted().joinToString(":")
    // This operation is ordered after both notes' unacknowledged tail operations and after the
    // last pending change on this pair.
    val base = listOf(dao.note(noteId)?.tailOperationId, dao.note(targetId)?.tailOperationId, dao.pending().lastOrNull { it.entityType == "editor_relation" && it.entityId == ends }?.operationId)
        .filterNotNull().distinct().filter { dao.operation(it)?.state != "acknowledged" }
    dao.putOperation(
        OutboxOperation(
            scope,
            operationId,
            "editor_relation",
            ends,
            if (add) "linkEntities" else "unlinkEntities",
            1,
            JSONObject()
                .put("fromType", "note")
                .put("fromId", noteId)
                .put("toType", "note")
                .put("toId", targetId).toString(),
            null,
            null,
            dependsOn = JSONArray(base).toString(),
            saveSessionId = UUID.randomUUID().toString(),
            deviceId = requireNotNull(dao.syncState("deviceId")).value,
        ),
    )
    // Drops the pair in either direction, then re-adds it on link with the operation id as row id.
    val current = dao.editorRelations().filterNot {
        (it.fromId == noteId && it.toId == targetId) || (it.fromId == targetId && it.toId == noteId)
    }.toMutableList()
    if (add) current += EditorRelationRow(scope, operationId, "note", noteId, "note", targetId)
    dao.clearEditorRelations()
    dao.putEditorRelations(current)
    // Records which queued operation produced this table, unlike projection, which writes plain
    // "ready".
    dao.putSyncState(SyncState(scope, EDITOR_RELATIONS, "ready:$operationId"))
}

fun LocalNotesStore.queueEntityRelation(
    fromType: String,
    fromId: String,
    toType: String,
    toId: String,
    add: Boolean,
) = db.durable {
    // Any entity types may be linked; only note ends contribute tail dependencies.
    check(fromType != toType || fromId != toId)
    val operationId = UUID.randomUUID().toString()
    // Ends are type-qualified, e.g. note:n1 and tag:t2 give "note:n1|tag:t2" in either order.
    val ends = listOf("$fromType:$fromId", "$toType:$toId").sorted().joinToString("|")
    val base = listOf(
        if (fromType == "note") dao.note(fromId)?.tailOperationId else null,
        if (toType == "note") dao.note(toId)?.tailOperationId else null,
        dao.pending().lastOrNull { it.entityType == "editor_relation" && it.entityId == ends }?.operationId,
    ).filterNotNull().distinct().filter { dao.operation(it)?.state != "acknowledged" }
    dao.putOperation(
        OutboxOperation(
            scope,
            operationId,
            "editor_relation",
            ends,
            if (add) "linkEntities" else "unlinkEntities",
            1,
            JSONObject()
                .put("fromType", fromType)
                .put("fromId", fromId)
                .put("toType", toType)
                .put("toId", toId).toString(),
            null,
            null,
            dependsOn = JSONArray(base).toString(),
            saveSessionId = UUID.randomUUID().toString(),
            deviceId = requireNotNull(dao.syncState("deviceId")).value,
        ),
    )
    // Matching compares types too, so ids that are equal across different types are kept apart.
    dao.editorRelations().filterNot {
        (it.fromType == fromType && it.fromId == fromId && it.toType == toType && it.toId == toId) ||
            (it.fromType == toType && it.fromId == toId && it.toType == fromType && it.toId == fromId)
    }.toMutableList().let { current ->
        if (add) current += EditorRelationRow(scope, operationId, fromType, fromId, toType, toId)
        dao.clearEditorRelations()
        dao.putEditorRelations(current)
    }
    dao.putSyncState(SyncState(scope, EDITOR_RELATIONS, "ready:$operationId"))
}
