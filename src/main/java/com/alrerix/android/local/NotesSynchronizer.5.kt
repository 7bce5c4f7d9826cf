/*
 * Pushes queued outbox operations for one scope to the remote notes service and records each
 * outcome in the local store. The send method picks a path by entity type and command. Editor
 * relations, tags, preferences, purges, library or folder changes, and note creates or edits each
 * have their own path. Most paths perform a mutation, read the remote state back, check that it
 * matches the request, and then store a receipt and mark the operation acknowledged. For relations
 * and preferences, the receipt, operation status and derived state are written inside one durable
 * block so they change together.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONObject

/**
 * The store supplies the scope, the database and conflict recording; now stamps every receipt and
 * can be replaced in tests.
 */
internal class NotesSynchronizer(
    private val store: LocalNotesStore,
    private val remote: NotesRemote,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val dao: NotesDao = store.db.dao()

    // Routes an outbox operation to its remote call and reconciles the receipt with the local store.
    private fun send(operation: OutboxOperation) {
        // An operation from another scope must never reach this store's remote; check throws
        // IllegalStateException otherwise.
        check(operation.scope == store.scope)
        if (isProtocol(operation)) return sendProtocol(operation)
        val envelope = requireNotNull(operation.envelope)
        // The envelope's "args" object is both the payload of the remote call and the reference
        // used to verify what the remote returns.
        val args = JSONObject(envelope).getJSONObject("args")
        if (operation.entityType == "editor_relation") {
            mutation("entityLinks:${operation.command}", args)
            val receipt = requireNotNull(remote.editorRelations()); checkActive()
            // A link matches in either direction, so an existing link B→A satisfies a request
            // about A→B.
            val link = (0 until receipt.length()).map { receipt.getJSONObject(it) }
                .firstOrNull {
                    it.getString("fromType") == args.getString("fromType") &&
                        it.getString("fromId") == args.getString("fromId") &&
                        it.getString("toType") == args.getString("toType") &&
                        it.getString("toId") == args.getString("toId") ||
                        it.getString("fromType") == args.getString("toType") &&
                        it.getString("fromId") == args.getString("toId") &&
                        it.getString("toType") == args.getString("fromType") &&
                        it.getString("toId") == args.getString("fromId")
                }
            // After linkEntities a matching link must exist; after any other relation command none
            // may. For example, an unlink that still finds the link fails with
            // relation_receipt_mismatch.
            check((link != null) == (operation.command == "linkEntities")) { "relation_receipt_mismatch" }
            store.db.durable {
                dao.putReceipt(OperationReceipt(store.scope, operation.operationId, "applied", link?.getString("linkId") ?: operation.entityId, null, operation.sequence, now()))
                dao.putOperation(operation.copy(status = "acknowledged"))
                // Relations are reprojected from the remote list only once no relation operation
                // is pending, so an older remote snapshot never overwrites a change still queued
                // locally.
                if (dao.pending().none { it.entityType == "editor_relation" }) store.projectEditorRelations(receipt)
            }
            return
        }
        if (operation.entityType == "editor_tag") return sendEditorTag(operation, args)
        if (operation.entityType == "editor_preferences") {
            val receipt = requireNotNull(remote.editorPreferences())
            val current = receipt.getJSONArray("formatPresets")
            val desired = args.getJSONArray("formatPresets")
            // If the remote presets already equal the desired ones, no mutation is sent, so
            // replaying an already applied operation is harmless.
            if (!jsonSame(current, desired)) {
                // The expected base is the operation's own baseHash when it has no dependencies;
                // otherwise it is the contentHash stored in the receipt of its last dependency. A
                // mismatch means someone else changed the presets remotely.
                val dependency = JSONArray(operation.dependsOn)
                val base = if (dependency.length() == 0) operation.baseHash
                else dao.receipt(dependency.getString(dependency.length() - 1))?.contentHash
                check(BodyCodec.hash(current.toString()) == base) { "editor_styles_conflict" }
                mutation("userPreferences:setFormatPresets", args)
            }
            // The presets are read again so the receipt hash reflects what the remote actually
            // holds.
            val receiptAfter = requireNotNull(remote.editorPreferences())
            val resulting = receiptAfter.getJSONArray("formatPresets")
            check(jsonSame(resulting, desired)) { "receipt_mismatch" }
            checkActive()
            store.db.durable {
                dao.putReceipt(OperationReceipt(store.scope, operation.operationId, "applied", "editor:formatPresets", BodyCodec.hash(resulting.toString()), operation.sequence, now()))
                dao.putOperation(operation.copy(status = "acknowledged"))
                // The confirmed remote presets are cached in sync state under the
                // editor:formatPresets:remote key.
                dao.putSyncState(SyncState(store.scope, "editor:formatPresets:remote", resulting.toString()))
            }
            return
        }
        if (operation.command == "purge") return sendPurge(operation, args)
        // Every folder command except create is handled by the library path.
        if (operation.command in setOf("pin", "pinMove", "reorder") ||
            operation.entityType == "folder" && operation.command != "create") {
            return sendLibraryOperation(operation, args)
        }
        if (operation.command == "create" && operation.entityType == "note") {
            if (reconcileLegacyCreation(operation, args)) return
        }
        if (operation.entityType == "note" && operation.command != "create") {
            val remoteId = args.getString("id")
            val freshRow = get(remoteId)
            // A row without _id means the note no longer exists remotely; the conflict keeps the
            // local title.
            if (!freshRow.has("_id")) {
                store.markConflict(operation, JSONObject().put("title", dao.note(operation.entityId)?.title), null, "missing"); return
            }
            // A remotely archived note accepts only archive or restore; any other edit becomes an
            // "archived" conflict.
            if (isArchived(freshRow) && operation.command !in setOf("archive", "restore")) {
                store.markConflict(operation, freshRow, hydrate(freshRow), "archived")
                return
            }
            if (operation.command == "restore") {
                if (isArchived(freshRow)) mutation("documents:restore", args)
                val receipt = get(args.getString("id"))
                check(receipt.has("_id") && !isArchived(receipt)) { "receipt_mismatch" }
                acknowledge(operation, receipt, hydrate(receipt))
                return
            }
            if (operation.command == "archive") {
                // A changed remote hash does not stop the archive; the note is still archived, and
                // a notice is recorded afterwards.
                val contentChanged = operation.baseHash != null && freshRow.stringOrNull("contentHash") != operation.baseHash
                if (!isArchived(freshRow)) mutation("documents:remove", args)
                val receipt = get(args.getString("id"))
                check(isArchived(receipt)) { "archive_unconfirmed" }
                acknowledge(operation, receipt, null)
                if (contentChanged) store.recordState("notice", "archived_newer")
                return
            }
            // If the remote row already reflects this edit, it is acknowledged without sending it
            // again.
            if (matches(operation, args, freshRow)) {
                acknowledge(operation, freshRow, hydrate(freshRow))
                return
            }
        }
        if (operation.entityType == "note") {
            // A note may be placed only in a folder that exists remotely and is not archived.
            args.stringOrNull("folderId")?.let {
                checkActive()
                val rows = remote.folders()
                check((0 until rows.length()).any {
                    rows.getJSONObject(it).optString("_id") == args.getString("folderId") &&
                        !isArchived(rows.getJSONObject(it))
                }) { "folder_unavailable" }
            }
        }
        // Only folder creates reach this point and map to folders:create; notes use
        // documents:<command>.
        val receipt = mutation(if (operation.entityType == "folder") "folders:create" else "documents:${operation.command}", args)
        if (operation.entityType == "note") {
            if (receipt.has("saveConflict") || isArchived(receipt)) {
                store.markConflict(operation, receipt, null, if (isArchived(receipt)) "archived" else "content")
                store.markConflict(operation, receipt, hydrate(receipt), if (isArchived(receipt)) "archived" else "content")
            } else {
                check(matches(operation, args, receipt)) { "receipt_mismatch" }
                acknowledge(operation, receipt, hydrate(receipt))
            }
        }
        else {
            // The receipt must echo the operationId as creationRequestId, so a create can only be
            // acknowledged against the folder this request created.
            check(receipt.stringOrNull("_id") != null &&
                receipt.optString("creationRequestId") == operation.operationId &&
                receipt.optString("name") == args.optString("name") &&
                receipt.stringOrNull("parentId") == args.stringOrNull("parentId") &&
                !isArchived(receipt)) { "receipt_mismatch" }
            acknowledge(operation, receipt, null)
        }
    }
}
