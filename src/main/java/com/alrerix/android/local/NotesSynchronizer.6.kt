/*
 * Replays queued tag and purge operations from the local outbox against the remote notes service,
 * then records the outcome locally. Each send reads remote state first and skips any mutation
 * whose effect is already present. It then re-reads remote state to prove the effect. Only after
 * that does it write the id mapping, receipt and acknowledged operation inside one durable block.
 * checkActive is called between remote calls and before the local writes.
 */
package com.alrerix.android.local

import org.json.JSONObject

class NotesSynchronizer(
    private val store: LocalNotesStore, private val remote: NotesRemote,
    private val now: () -> Long,
) {
    private val dao = store.db.notesDao()

    private fun sendEditorTag(operation: OutboxOperation, args: JSONObject) {
        checkActive()
        val before = remote.editorTaxonomy() ?: throw IllegalArgumentException("Required value was null.")
        val tagsBefore = before.getJSONArray("tags")
        // Uses the remote id recorded for this local tag if a mapping exists, otherwise the local
        // entity id unchanged.
        val mappedTagId = dao.mapping("tag", operation.entityId)?.remoteId ?: operation.entityId
        var remoteTagId = mappedTagId; when (operation.command) {
            "createTag" -> {
                // createTag is idempotent by name: trimmed names are compared case-insensitively,
                // so an existing " Work" matches a requested "work" and is reused instead of
                // mutating again.
                val existing = (0 until tagsBefore.length()).map(tagsBefore::getJSONObject).firstOrNull {
                    it.getString("name").trim().equals(args.getString("name").trim(), true)
                }
                val created = existing ?: mutation("tags:createTag", args)
                // Applies to a reused tag as well; the returned _id becomes the id checked after
                // the re-read and stored in the mapping.
                if (!created.getString("name").trim().equals(
                        args.getString("name").trim(), true)
                ) error("tag_receipt_mismatch"); remoteTagId = created.getString("_id")
            }
            "attachTag", "detachTag" -> {
                args.put("tagId", mappedTagId)
                args.put("entityType", "note")
                mutation("tags:${operation.command}", args)
            }
            "mergeTags" -> {
                args.put("sourceId", mappedTagId)
                // The merge is sent only while the source tag still exists; if it is already gone,
                // the check after the re-read decides success.
                if ((0 until tagsBefore.length()).map(tagsBefore::getJSONObject).any {
                        it.optString("_id") == mappedTagId
                    }) mutation("tags:mergeTags", args)
            }
            else -> {
                args.put("id", mappedTagId)
                val current = (0 until tagsBefore.length()).map(tagsBefore::getJSONObject)
                    .firstOrNull { it.optString("_id") == mappedTagId }
                // deleteTag counts as done when the tag is absent, renameTag when the name matches
                // exactly, and any other command when the color matches.
                val alreadyApplied = when (operation.command) {
                    "deleteTag" -> current == null
                    "renameTag" -> current?.optString("name") == args.getString("name")
                    else -> current?.optString("color") == args.getString("color")
                }
                if (!alreadyApplied) {
                    // baseHash holds a JSON snapshot with name and color; a remote tag differing
                    // from it fails with tag_changed. If the tag is absent, the mutation is still
                    // sent.
                    current?.let {
                        val base = JSONObject(operation.baseHash ?: throw IllegalArgumentException("Required value was null.")); if (
                            it.getString("name") != base.getString("name") || it.getString("color") != base.getString("color")
                        ) error("tag_changed")
                    }; mutation("tags:${operation.command}", args)
                }
            }
        }
        // Re-read the taxonomy to confirm the server applied the change
        val after = remote.editorTaxonomy() ?: throw IllegalArgumentException("Required value was null."); checkActive()
        val tagsAfter = after.getJSONArray("tags")
        val effectiveTag = (0 until tagsAfter.length()).map(tagsAfter::getJSONObject)
            .firstOrNull { it.optString("_id") == remoteTagId }
        // Each command needs its own proof against the re-read taxonomy; mergeTags needs the
        // source gone and targetId present.
        val proven = when (operation.command) {
            "createTag" -> effectiveTag?.optString("name")?.trim().equals(args.getString("name").trim(), true)
            "renameTag" -> effectiveTag?.optString("name") == args.getString("name")
            "setTagColor" -> effectiveTag?.optString("color") == args.getString("color")
            "deleteTag" -> effectiveTag == null
            "mergeTags" -> effectiveTag == null && (0 until tagsAfter.length()).any {
                tagsAfter.getJSONObject(it).optString("_id") == args.getString("targetId")
            }
            else -> {
                val links = after.getJSONArray("links")
                (0 until links.length()).map(links::getJSONObject).any {
                    // Link presence must equal whether the command is attachTag, so for detachTag
                    // a surviving link gives true == false and fails the receipt.
                    it.getString("tagId") == remoteTagId && it.getString("entityId") == args.getString("entityId") && it.getString("entityType") == "note"
                } == (operation.command == "attachTag")
            }
        }
        if (!proven) error("tag_receipt_mismatch")
        store.db.durable {
            dao.putMapping(IdMapping(store.scope, "tag", operation.entityId, remoteTagId))
            dao.putReceipt(
                OperationReceipt(
                    store.scope, operation.operationId, "applied",
                    remoteTagId, null, operation.sequence, now(),
                ),
            ); dao.putOperation(operation.copy(state = "acknowledged", resolution = null))
            // Local tags are rebuilt from the fetched taxonomy only when editorTagsAwaitServer
            // reports nothing pending that waits on the server.
            if (!editorTagsAwaitServer(dao.pending())) projectEditorTags(store, tagsAfter, after.getJSONArray("links"))
        }
    }

    private fun sendPurge(operation: OutboxOperation, args: JSONObject) {
        // Any entity type other than "note" is purged as a folder; args "id" holds the remote id.
        val folderPurge = operation.entityType != "note"; val remoteId = args.getString("id")
        val remote = purgeRemote(folderPurge, remoteId)
        // A null lookup means the item is already gone and no mutation is sent; otherwise it must
        // be archived first, and a second lookup must return null.
        if (remote != null) {
            if (!isArchived(remote)) error("not_in_trash")
            mutation(
                if (folderPurge) "folders:hardDelete" else "documents:purge",
                JSONObject().put("id", remoteId),
            )
        }; if (purgeRemote(folderPurge, remoteId) != null) error("purge_unconfirmed")
        checkActive()
        // Affected folders come from folderTree only when the folder exists locally; notes are
        // then chosen by membership in those folders.
        val folders = if (folderPurge && dao.folder(operation.entityId) != null) {
            folderTree(store, operation.entityId)
        } else emptySet()
        val notes = if (folderPurge) dao.notes().filter { it.folderId in folders }.map { it.id }.toSet()
            else setOf(operation.entityId)
        // Other pending note purges whose note still has a remote _id are kept out of
        // effectiveNotes, so those notes are not settled or forgotten here.
        val skippedPurges = dao.pending().filter {
            it.command == "purge" && it.entityType == "note" &&
                it.entityId in notes && it.operationId != operation.operationId
        }.mapNotNull { candidate ->
            val local = dao.note(candidate.entityId); local?.remoteId?.takeIf { id ->
                checkActive(); get(id).has("_id")
            }?.let { candidate.entityId }
        }.toSet()
        val effectiveNotes = notes - skippedPurges
        store.db.durable {
            dao.putReceipt(OperationReceipt(store.scope, operation.operationId,
                "applied", remoteId, null, operation.sequence, now()))
            dao.putOperation(operation.copy(state = "acknowledged", resolution = null))
            // Other pending operations on affected notes or folders are settled. A purge not in
            // "sending" becomes acknowledged with no resolution; every other operation becomes
            // rejected_preserved, resolved_locally.
            dao.pending().filter {
                it.operationId != operation.operationId &&
                    (it.entityId in effectiveNotes || it.entityId in folders)
            }.forEach { candidate -> dao.putOperation(candidate.copy(
                state = if (candidate.command == "purge" && candidate.state != "sending") "acknowledged"
                    else "rejected_preserved", resolution = if (candidate.command == "purge" &&
                        candidate.state != "sending") null else "resolved_locally",
            )) }
            forgetPurged(store, effectiveNotes, folders)
        }
    }

    /**
     * Returns the remote object, or null when it no longer exists; notes count as present only if
     * the response has an _id.
     */
    private fun purgeRemote(folderPurge: Boolean, remoteId: String) = if (folderPurge) {
        folderRemote(remoteId)
    } else get(remoteId).takeIf { it.has("_id") }

    /**
     * Searches active folders first, then archived ones, returning null when the id is in neither
     * list.
     */
    private fun folderRemote(id: String): JSONObject? {
        checkActive()
        val folders = remote.folders()
        for (i in 0 until folders.length()) {
            if (folders.getJSONObject(i).getString("_id") == id) return folders.getJSONObject(i)
        }
        checkActive()
        val archived = remote.archivedFolders()
        return (0 until archived.length()).map(archived::getJSONObject)
            .firstOrNull { it.getString("_id") == id }
    }

}
