/*
 * Keeps one account's notes together with the outbox of sync operations that carry their edits,
 * and rewrites outbox rows through the DAO so pending edits can be restored, merged or handed
 * over. restoreAndApply takes a note out of an archived conflict: it sets aside the note's
 * unconfirmed operations and queues a restore, then a dependent update that carries their fields
 * forward. supersedeRejected and collapseUnsent both rewrite dependency chains. In each, a later
 * update inherits the base hash and remaining dependencies of the operation it replaces, and the
 * replaced one is marked resolved_locally so neither pass selects it again. The public mutating
 * methods run inside db.durable.
 */
package com.alrerix.android.local

import android.content.Context
import com.alrerix.android.vault.VaultIds
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local store for notes and the outbox operations that sync them.
 */
class LocalNotesStore(
    context: Context,
    objectStore: FileSystemObjectStore,
    scope: AccountScope,
) {
    /**
     * Builds the object store for the given scope from the context, so callers need only the
     * context and the scope.
     */
    constructor(context: Context, scope: AccountScope) : this(
        context,
        FileSystemObjectStore.forContext(context, scope),
        scope,
    )

    private val db = NotesDatabase.forScope(context, scope)
    private val objectStore = objectStore
    private val scope = scope
    private val dao = db.dao()
    // Device identity recorded on the outbox operations this store creates.
    private val deviceId = AppSettings.deviceIdentity(context)

    /**
     * Returns title and body for each version whose metadata has the label beforeDiscard. Metadata
     * that fails to parse counts as not matching, and versions without a bodyRef are skipped.
     */
    fun keptVersions(id: String): List<Pair<String, String>> {
        return dao.versions(id)
            .filter { version ->
                runCatching { JSONObject(version.metadata).optString("label") == "beforeDiscard" }
                    .getOrDefault(false)
            }
            .mapNotNull { version ->
                version.bodyRef?.let { ref -> version.title to body(ref) }
            }
    }

    /**
     * Fails before any write: IllegalArgumentException when there is no conflict or no note row,
     * and IllegalStateException when the conflict is not archived or an unconfirmed operation is
     * already sending.
     */
    fun restoreAndApply(id: String): NoteRow = db.durable {
        val conflict = dao.conflict(id)
            ?: throw IllegalArgumentException("conflict_unavailable")
        check(conflict.kind == "archived") { "not_in_trash" }
        val row = requireNotNull(dao.note(id)) { "note_unavailable" }
        val locallyOwned = unconfirmed(id)
        check(locallyOwned.none { it.state == "sending" }) { "sync_in_progress" }
        val forwarded = JSONObject().apply {
            // Payloads are merged in the order unconfirmed returns them, so a later value replaces
            // an earlier one for the same key. For example, title "A" followed by title "B"
            // forwards "B".
            locallyOwned.filter { it.command == "update" }.forEach { operation ->
                val fields = JSONObject(operation.payload)
                fields.keys().forEach { key ->
                    // Underscore-prefixed keys are not forwarded.
                    if (!key.startsWith("_")) put(key, fields.get(key))
                }
            }
            // Removed after the merge, because any update payload may have carried it.
            remove("legacyCaptureKey")
            // A blank title is dropped rather than forwarded.
            if (has("title") && optString("title").isBlank()) remove("title")
        }
        // Forward a content transition only when it exists.
        val contentUpdate = locallyOwned.firstOrNull {
            it.command == "update" && JSONObject(it.payload).optBoolean("contentChanged")
        }
        // Setting the flag to true or removing it means a false contentChanged copied from a
        // payload is never forwarded.
        if (contentUpdate != null) forwarded.put("contentChanged", true) else forwarded.remove("contentChanged")

        // Mark every unconfirmed local operation as resolved before the base moves.
        locallyOwned.forEach { operation ->
            dao.putOperation(operation.copy(
                state = "rejected_preserved",
                lastError = "resolved_locally",
            ))
        }
        // The conflict is resolved and the remote metadata recorded as the base before the base is
        // read, so the chain id comes from that newly recorded base. A fresh UUID is used only
        // when that base has no saveSessionId.
        dao.putConflict(conflict.copy(resolved = true))
        val restoreBase = conflict.remoteMetadata
        recordBase("note", id, JSONObject(restoreBase))
        val base = dao.base(id)
        val chain = base?.saveSessionId ?: UUID.randomUUID().toString()
        // The restore carries an empty payload and no dependencies, and uses the conflict's
        // remoteHash as its base.
        val restore = OutboxOperation(
            scope = scope,
            operationId = UUID.randomUUID().toString(),
            entityType = "note",
            entityId = id,
            command = "restore",
            sequence = nextSequence(id, row),
            payload = """{}""",
            bodyRef = row.bodyRef,
            baseHash = conflict.remoteHash,
            dependsOn = "[]",
            saveSessionId = chain,
            deviceId = deviceId,
        )
        dao.putOperation(restore)
        var last = restore
        // A follow-up update is queued only when some field survived forwarding. It takes the next
        // sequence and stays blocked until the restore is done.
        if (forwarded.length() > 0) {
            val update = OutboxOperation(
                scope = scope,
                operationId = UUID.randomUUID().toString(),
                entityType = "note",
                entityId = id,
                command = "update",
                sequence = restore.sequence + 1,
                payload = forwarded.toString(),
                bodyRef = row.bodyRef,
                baseHash = contentUpdate?.baseHash ?: conflict.remoteHash,
                // Runs only after the restore operation.
                dependsOn = JSONArray().put(restore.operationId).toString(),
                saveSessionId = chain,
                deviceId = deviceId,
                state = "blocked_dependency",
            )
            dao.putOperation(update)
            // The editor transaction ties the update's sequence to the base generation, and is
            // written only when a base exists and the note has a body.
            val editorBase = dao.base(id)
            if (editorBase != null && row.bodyRef != null) {
                dao.putTransaction(EditorTransaction(
                    scope, id, update.sequence, editorBase.generation,
                    row.bodyRef!!, row.title, update.operationId,
                ))
            }
            last = update
        }
        // The saved row points at the last queued operation: the update if one was made, otherwise
        // the restore.
        row.copy(
            archived = false,
            sequence = last.sequence,
            operationId = last.operationId,
            syncState = "pending",
        ).also { dao.putNote(it) }
    }

    /**
     * Hands each stopped note update's base hash and dependencies to a later
     * pending update that depends on it and covers all of its fields.
     */
    fun supersedeRejected(): Int = db.durable {
        var count = 0
        val stopped = setOf("rejected_preserved", "permission_denied")
        // The pending list is queried again for each stopped operation, so a replacement rewritten
        // earlier in the same pass is seen with its new dependencies.
        dao.pending().filter {
            it.entityType == "note" && it.command == "update" &&
                it.state in stopped && it.lastError != "resolved_locally"
        }.forEach { old ->
            val replacement = dao.pending().firstOrNull { candidate ->
                candidate.entityId == old.entityId && candidate.command == "update" &&
                    candidate.envelope == null &&
                    old.operationId in dependsOnIds(candidate) &&
                    payloadFields(candidate).containsAll(payloadFields(old))
            } ?: return@forEach
            // Example: the replacement depends on [old, X] and old depends on [Y], which gives [X,
            // Y]. If X and Y are both acknowledged, the list is empty and the replacement becomes
            // pending.
            val dependencies = dependsOnIds(replacement).filter { it != old.operationId }
                .plus(dependsOnIds(old))
                .filter {
                    // Acknowledged dependencies no longer block.
                    dao.operation(it)?.state != "acknowledged"
                }
                .distinct()
            dao.putOperation(
                replacement.copy(
                    // The replacement takes over the rejected operation's base hash.
                    baseHash = old.baseHash,
                    dependsOn = JSONArray(dependencies).toString(),
                    state = if (dependencies.isEmpty())
                        "pending" else "blocked_dependency",
                ),
            )
            // The stopped operation keeps its state and is only marked resolved locally.
            dao.putOperation(
                old.copy(lastError = "resolved_locally"),
            )
            count++
        }
        count
    }.toInt()

    /**
     * Excludes the same keys that restoreAndApply drops when forwarding, so coverage compares only
     * fields that would be sent.
     */
    private fun payloadFields(operation: OutboxOperation): Set<String> {
        val payload = JSONObject(operation.payload)
        return payload.keys().asSequence()
            .filterNot { key -> key.startsWith("_") || key == "legacyCaptureKey" }
            .toSet()
    }

    /**
     * dependsOn holds a JSON array of operation ids. Malformed JSON throws a JSONException out of
     * the enclosing durable block.
     */
    private fun dependsOnIds(operation: OutboxOperation): List<String> {
        val array = JSONArray(operation.dependsOn)
        return List(array.length()) { array.getString(it) }
    }

    /** Runs the automatic outbox cleanups. */
    fun settleObvious(): Int = db.durable {
        // Returns the two cleanups' counts added together, with collapseUnsent run first.
        collapseUnsent() + trashWins()
    }.toInt()

    private fun dependencies(op: OutboxOperation) =
        JSONArray(op.dependsOn).let { array -> List(array.length()) { array.getString(it) } }

    /**
     * Only updates that were never attempted, have no envelope, are not vault entities and are not
     * already resolved can be merged.
     */
    private fun unsentNoteUpdate(op: OutboxOperation?): Boolean = op != null &&
        op.entityType == "note" && op.command == "update" &&
        !VaultIds.isVault(op.entityId) && op.envelope == null &&
        op.attempt == 0 && op.lastError != "resolved_locally" &&
        op.state in setOf("pending", "blocked_dependency")

    /**
     * Repeats passes until one pass merges nothing. A chain A, then B depending on A, then C
     * depending on B, ends as a single update holding all three payloads.
     */
    internal fun collapseUnsent(): Int {
        var count = 0
        do {
            var changed = false
            dao.pending().filter(::unsentNoteUpdate).forEach { child ->
                val current = dao.operation(child.operationId)
                    ?.takeIf(::unsentNoteUpdate) ?: return@forEach
                // Only a child with exactly one dependency is merged into its parent.
                val parentId = dependencies(current).singleOrNull() ?: return@forEach
                val parent = dao.operation(parentId)
                    ?.takeIf { unsentNoteUpdate(it) && it.entityId == current.entityId }
                    ?: return@forEach
                // Skip when another pending operation also depends on the parent.
                if (dao.pending().any { it.operationId != current.operationId &&
                        parent.operationId in dependencies(it) }) return@forEach
                val payload = JSONObject(parent.payload)
                val fields = JSONObject(current.payload)
                // The child's values override the parent's. For example, a parent {title:"a", x:1}
                // and a child {title:"b"} give {title:"b", x:1}.
                fields.keys().forEach { key -> payload.put(key, fields.get(key)) }

                // The child inherits the parent's dependencies that are not yet acknowledged. When
                // none remain, the child becomes pending.
                val inherited = dependencies(parent)
                    .filter { dao.operation(it)?.state != "acknowledged" }
                dao.putOperation(
                    current.copy(
                        payload = payload.toString(),
                        // The merged update keeps the parent's base hash.
                        baseHash = parent.baseHash,
                        dependsOn = JSONArray(inherited).toString(),
                        state = if (inherited.isEmpty())
                            "pending" else "blocked_dependency",
                    ),
                )
                // The unsent parent is folded into the child and set aside.
                dao.putOperation(
                    parent.copy(
                        state = "rejected_preserved",
                        lastError = "resolved_locally",
                    ),
                )
                changed = true
                count++
            }
        } while (changed)
        // Counts every fold made across all passes.
        return count
    }
}
