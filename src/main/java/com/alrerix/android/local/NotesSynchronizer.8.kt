/*
 * Keeps local notes and folders in step with the server after it accepts queued outbox operations,
 * and turns sync failures into short error codes. The store and its dao hold all shared state.
 * acknowledge writes a receipt, an id mapping, the operation's new status and a base copy in one
 * transaction. It then updates the note or folder row and hands the server row on for merging.
 * resolve re-checks the remote copy before taking it and only then lets the store apply the user's
 * choice. errorCode sorts exceptions by type, server code, HTTP status and message text.
 */
package com.alrerix.android.local

import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.SessionManager
import com.alrerix.android.vault.VaultIds
import java.io.IOException
import kotlin.text.RegexOption
import org.json.JSONObject

// This file shows the last part of the NotesSynchronizer class. It holds the
// acknowledgement of accepted outbox operations, conflict resolution, and the
// mapping of sync errors to error codes. Members declared in other parts and
// used here:
//   fun hydrate(row: JSONObject): String
//   private fun get(remoteId: String): JSONObject
// The companion's TASK_TYPES and CAUSES are given their values in other parts.
class NotesSynchronizer(
    private val store: LocalNotesStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val dao: NotesDao = store.dao

    /**
     * Carries the server's rejection code unchanged; errorCode is where it becomes a user-facing
     * code.
     */
    class SyncRejected(val code: String) : IllegalStateException(code)

    fun resolve(id: String, choice: String, suffix: String) {
        /**
         * requireNotNull throws IllegalArgumentException when no conflict is recorded for the id,
         * so callers must only resolve ids that have one.
         */
        val conflict = requireNotNull(dao.conflict(id))
        // Taking the remote copy only goes through while that copy still
        // matches the recorded conflict; otherwise the conflict is refreshed.
        if (choice == "remote" && !VaultIds.isVault(id)) {
            val mapping = requireNotNull(dao.note(id))
            val remote = get(requireNotNull(mapping.remoteId))
            // Any one of three differences counts as a change: the remote is archived, its hash
            // differs, or its title differs.
            if (remote.isArchived() || remote.stringOrNull("contentHash") != conflict.remoteHash || remote.optString("title") != conflict.remoteTitle) {
                val operation = requireNotNull(dao.operation(conflict.operationId))
                // The reason is "archived" only for an archived remote; a title-only difference is
                // recorded as "content".
                store.markConflict(operation, remote, hydrate(remote), if (remote.isArchived()) "archived" else "content")
                // errorCode passes this message through as is, so the caller sees
                // "conflict_changed".
                throw IllegalStateException("conflict_changed")
            }
        }
        /**
         * Reached for any other choice, for vault ids, and for a remote copy that still matches
         * the conflict.
         */
        store.resolve(id, choice, suffix)
    }

    private suspend fun acknowledge(
        receipt: JSONObject,
        operation: OutboxOperation,
        remoteNote: JSONObject?,
        purgedTail: String?,
    ) {
        store.transaction {
            val remoteId = receipt.getString("_id")
            // When no full remote note is given, a copy of the receipt without its content field
            // is stored. The copy leaves the receipt itself whole for recordBase and acceptRemote
            // below.
            val stored = remoteNote ?: JSONObject(receipt.toString()).also { it.remove("content") }
            // The hash is read from the same object whose data is stored, so the two always agree.
            val remoteHash = if (remoteNote != null) remoteNote.stringOrNull("contentHash") else receipt.stringOrNull("contentHash")
            dao.putReceipt(
                OperationReceipt(store.scope, operation.operationId, stored.toString(), remoteId, remoteHash, operation.sequence, now())
            )
            dao.putMapping(IdMapping(store.scope, operation.entityType, operation.entityId, remoteId))
            // Resetting nextAttemptAt to 0 and clearing errorCode removes any leftover retry
            // state.
            dao.putOperation(operation.copy(status = "acknowledged", nextAttemptAt = 0L, errorCode = null))
            store.recordBase(operation.entityType, operation.entityId, remoteNote ?: receipt)
            if (operation.entityType == "note") {
                // A created note that got a different remote id drops an
                // untouched local copy already stored under that id.
                if (operation.command == "create" && remoteId != operation.entityId && dao.note(remoteId) != null && !store.hasLocalChanges(remoteId) && !store.editorHolds(remoteId)) {
                    store.forgetPurged(setOf(remoteId), emptySet())
                }
                // The local note must still exist under its local entity id; otherwise
                // requireNotNull throws.
                val current = requireNotNull(dao.note(operation.entityId))
                dao.putNote(
                    current.copy(
                        remoteId = remoteId,
                        sequence = operation.sequence,
                        syncState = if (store.unconfirmed(current.id).isEmpty() && !store.editorStepsPending(current.id)) "synced" else "pending",
                    )
                )
                // Returns from the transaction here, so the folder steps below run only for entity
                // types other than "note".
                return@transaction store.acceptRemote(receipt, purgedTail)
            }
            // Every entity type other than "note" is handled as a folder.
            val folder = requireNotNull(dao.folder(operation.entityId))
            dao.putFolder(folder.copy(remoteId = remoteId))
            store.acceptFolder(receipt)
        }
    }

    companion object {
        val TASK_TYPES: Set<String>
        val CAUSES: Set<String>

        fun errorCode(e: Exception): String {
            // Checks run in order and the first match wins. Session and sign-in failures come
            // before IOException, so they always give "auth_required".
            if (e is SessionManager.SessionExpiredException || e is ConvexClient.NotSignedInException) return "auth_required"
            if (e is IOException) return "offline"
            if (e is SyncRejected) {
                // For example, SyncRejected("FOLDER_CYCLE") gives "validation", and a code not
                // listed gives "unknown".
                return when (e.code) {
                    "VALIDATION_FAILED" -> "validation"
                    "PERMISSION_DENIED" -> "permission_denied"
                    "QUOTA_EXCEEDED" -> "quota"
                    "ENTITY_TRASHED" -> "entity_trashed"
                    "ENTITY_PURGED", "ENTITY_NOT_FOUND" -> "entity_purged"
                    "INVALID_PARENT" -> "validation"
                    "FOLDER_CYCLE" -> "validation"
                    "FOLDER_DEPTH_LIMIT" -> "validation"
                    "TOO_MANY_TAGS" -> "validation"
                    "INVALID_BODY_REFERENCE" -> "validation"
                    "CONTENT_HASH_REQUIRED" -> "validation"
                    "BASE_REVISION_REQUIRED" -> "validation"
                    "INVALID_REVISION" -> "validation"
                    "LIFECYCLE_REVISION_REQUIRED" -> "validation"
                    "NOT_IN_TRASH" -> "validation"
                    "INVALID_SAVE_SESSION" -> "validation"
                    "FLOW_OWNS_ENTITY" -> "permission_denied"
                    else -> "unknown"
                }
            }
            if (e is ConvexClient.ConvexException) {
                // A retryable flag wins over the status. A 404 that is not retryable falls through
                // to the message patterns.
                if (e.retryable) return "retry_wait"
                if (e.code == 403) return "permission_denied"
                if (e.code == 429 || e.code >= 500) return "retry_wait"
                return publicCause(e.message)
            }
            // These four internal messages are returned verbatim instead of being matched against
            // patterns.
            if (e.message in setOf("body_corrupt", "body_incomplete", "remote_unavailable", "conflict_changed")) return e.message!!
            return publicCause(e.message)
        }

        // Cause words, Spanish variants included -> safe code.
        private fun publicCause(message: String?): String {
            // A null message is treated as text that matches no pattern.
            val text = message ?: ""
            // Patterns are tried top to bottom. So "invalid plan limit" gives "quota", because the
            // quota pattern comes before the validation pattern.
            return when {
                text in setOf("receipt_mismatch", "archive_unconfirmed", "sealed_envelope_changed") -> "unknown"
                text.contains("forbidden|not authorized|permission denied|sin permiso".toRegex(RegexOption.IGNORE_CASE)) -> "permission_denied"
                text.contains("quota|insufficient|credits?\\b|plan limit|storage size|limit reached|cuota".toRegex(RegexOption.IGNORE_CASE)) -> "quota"
                text.contains("trash|papelera|archived".toRegex(RegexOption.IGNORE_CASE)) -> "entity_trashed"
                text.contains("not found|purged".toRegex(RegexOption.IGNORE_CASE)) -> "entity_purged"
                text.contains("validat|invalid|ambiguous|required|too long|at most|exceeds|differs|folder_unavailable|dependency_unavailable|versión más reciente".toRegex(RegexOption.IGNORE_CASE)) -> "validation"
                else -> "unknown"
            }
        }

    }
}
