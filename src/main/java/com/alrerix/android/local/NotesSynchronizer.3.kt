/*
 * Turns queued outbox operations into JSON envelopes for the server and saves each sealed copy, so
 * a resend reuses the exact stored text. prepare is the entry point. An operation that already has
 * an envelope is only checked against its hash. Note and folder commands that protocolCommand
 * accepts go to sealProtocol. Editor-only entities are wrapped with their ids remapped. Everything
 * else gets the older envelope, with local ids replaced by remote ones. Both envelope builders
 * read acknowledged dependencies to choose the expected content hash. Bodies over 180000 bytes are
 * either staged in parts through stage or described by hash and size.
 */
package com.alrerix.android.local

import com.alrerix.android.vault.VaultIds
import org.json.JSONArray
import org.json.JSONObject

class NotesSynchronizer(
    private val store: LocalNotesStore,
    private val dao: NotesDao,
) {
    private var capabilities: JSONObject? = null

    // Uploads a large body in parts and returns the server-side body id.
    private fun stage(text: String): String {
        val parts = BodyCodec.split(text)
        val hash = BodyCodec.hash(text)
        val begin = JSONObject()
            .put("encoding", "text")
            .put("bytes", BodyCodec.bytes(text).size)
            .put("partCount", parts.size)
            .put("sha256", hash)
            .put("projection", BodyCodec.projection(text))
        val begun = mutation("documentBodies:begin", begin)
        val id = begun.getString("bodyId")
        if (!begun.getBoolean("ready")) {
            // Parts go up in split order, with a zero-based index, so the server can reassemble
            // them.
            parts.forEachIndexed { index, part ->
                val payload = JSONObject().put("bodyId", id).put("index", index).put("text", part)
                mutation("documentBodies:putPart", payload)
            }
            var ready = false
            // finish is called again and again until it returns ready, with nothing between
            // attempts.
            while (!ready) {
                ready = mutation("documentBodies:finish", JSONObject().put("bodyId", id)).getBoolean("ready")
            }
        }
        // The listing is registered with the same hash whether the parts were uploaded now or the
        // body was already ready.
        val listing = JSONObject().put("bodyId", id).put("sha256", hash).put("listing", BodyCodec.listing(text))
        mutation("documents:setBodyListing", listing)
        return id
    }

    private fun prepare(operation: OutboxOperation): OutboxOperation {
        if (operation.envelope != null) {
            // A sealed envelope is resent unchanged. If its text no longer matches the stored
            // hash, this throws IllegalStateException instead of sending different bytes under the
            // same operation.
            check(BodyCodec.hash(operation.envelope) == operation.envelopeHash) { "sealed_envelope_changed" }
            return operation
        }
        protocolCommand(operation)?.let { return sealProtocol(operation, it) }
        val payload = JSONObject(operation.payload)
        val localOnly = operation.entityType in setOf("editor_preferences", "editor_tag", "editor_relation")
        val localOnlyPayload = if (localOnly) {
            if (operation.entityType == "editor_relation") {
                // An endpoint whose type field is missing or "note" is a local note id and is
                // swapped for that note's remote id. requireNotNull throws while the note has no
                // remote id.
                for ((local, type) in listOf("fromId" to "fromType", "toId" to "toType")) {
                    if (payload.optString(type, "note") == "note") {
                        val localId = payload.getString(local)
                        payload.put(local, requireNotNull(dao.note(localId)?.remoteId))
                    }
                }
            }
            // createTag keeps the local tag id. Other tag commands map it, falling back to the
            // local id when no mapping exists.
            if (operation.entityType == "editor_tag" && operation.command != "createTag") {
                val id = dao.mapping("tag", operation.entityId)?.remoteId ?: operation.entityId
                // The command decides which field holds the tag id. For example, mergeTags writes
                // it to sourceId, and the targetId mapping below fills in the other side.
                val key = when (operation.command) {
                    "attachTag", "detachTag" -> "tagId"
                    "mergeTags" -> "sourceId"
                    else -> "id"
                }
                payload.put(key, id)
                stringOrNull(payload, "targetId")?.let { target ->
                    payload.put("targetId", dao.mapping("tag", target)?.remoteId ?: target)
                }
                stringOrNull(payload, "entityId")?.let { note ->
                    payload.put("entityId", requireNotNull(dao.note(note)?.remoteId))
                }
            }
            // Local-only envelopes hold just operationId and args, with no scope, device or
            // content hash.
            val envelope = JSONObject().put("operationId", operation.operationId).put("args", payload).toString()
            // The sealed copy is written inside durable before it is returned, so a later prepare
            // takes the early return above.
            operation.copy(envelope = envelope, envelopeHash = BodyCodec.hash(envelope))
                .also { updated -> store.db.durable { dao.putOperation(updated) } }
        } else null
        if (localOnlyPayload != null) return localOnlyPayload
        // These keys are removed only from the working copy. The body check further down re-parses
        // operation.payload to read contentChanged.
        payload.remove("contentChanged")
        payload.remove("legacyCaptureKey")
        payload.remove("_folders")
        // Starts from the operation's baseHash. An acknowledged dependency that sent a body for
        // the same note replaces it with the hash from that dependency's receipt, and later
        // entries in dependsOn win.
        var expectedHash = operation.baseHash
        val dependencyIds = operation.dependsOn
        val dependencies = JSONArray(dependencyIds)
        for (position in 0 until dependencies.length()) {
            val dependency = requireNotNull(dao.operation(dependencies.getString(position)))
            // Any dependency that is not acknowledged aborts preparation with
            // dependency_unavailable.
            if (dependency.state != "acknowledged") error("dependency_unavailable")
            if (
                dependency.entityType == "note" &&
                dependency.entityId == operation.entityId &&
                sentBody(dependency)
            ) {
                expectedHash = requireNotNull(dao.receipt(dependency.operationId)).contentHash
            }
        }
        listOf("folderId", "parentId").forEach { name ->
            stringOrNull(payload, name)?.let { localId ->
                val folder = requireNotNull(dao.folder(localId))
                // Uses the folder row's own remoteId first, then the folder mapping. Either
                // missing makes requireNotNull throw.
                val remote = folder.remoteId ?: requireNotNull(dao.mapping("folder", localId)).remoteId
                payload.put(name, remote)
            }
        }
        // The operationId becomes the request id, so every resend of a create carries the same
        // value.
        if (operation.command == "create") {
            payload.put(
                if (operation.entityType == "note") "captureRequestId" else "creationRequestId",
                operation.operationId,
            )
        } else if (operation.command == "reorder") {
            val ordered = payload.getJSONArray("orderedIds")
            val ids = (0 until ordered.length()).map { index -> ordered.getString(index) }
            // Vault ids are dropped and the rest mapped to folder remote ids. For example, [vault,
            // a, b] becomes [remote(a), remote(b)].
            val local = ids.filterNot { VaultIds.isVault(it) }
            val remote = local.map { id -> requireNotNull(dao.folder(id)?.remoteId) }
            payload.put("orderedIds", JSONArray(remote))
        } else {
            // Every command other than create and reorder needs the entity's remote id, and throws
            // while the entity has none.
            val remoteId = requireNotNull(
                if (operation.entityType == "folder") {
                    dao.folder(operation.entityId)?.remoteId
                } else {
                    dao.note(operation.entityId)?.remoteId
                }
            )
            payload.put("id", remoteId)
        }
        if (operation.command == "pinMove") {
            val target = payload.getString("targetId")
            // targetType decides whether the target is looked up as a note or as a folder.
            val targetRemote = if (payload.getString("targetType") == "note") {
                dao.note(target)?.remoteId
            } else dao.folder(target)?.remoteId
            payload.put("targetId", requireNotNull(targetRemote) { "dependency_unavailable" })
        }
        var bodyHash: String? = null
        if (operation.entityType == "note") {
            // pin and pinMove carry no body, so they are not marked with bodyProtocol.
            if (operation.command != "pin" && operation.command != "pinMove") {
                payload.put("bodyProtocol", 1)
            }
            if (operation.command == "create" || JSONObject(operation.payload).optBoolean("contentChanged")) {
                val rawContent = store.body(requireNotNull(operation.bodyRef))
                val content = store.resolveReferences(rawContent)
                bodyHash = BodyCodec.hash(content)
                // Bodies above the inline limit are staged separately.
                if (BodyCodec.bytes(content).size > 180000) {
                    payload.put("content", "")
                    payload.put("contentBodyId", stage(content))
                } else {
                    payload.put("content", content)
                }
                // Updates that send content must name the hash they replace. This throws if there
                // is neither a baseHash nor a matching receipt.
                if (operation.command != "create") {
                    payload.put("expectedContentHash", requireNotNull(expectedHash))
                }
            }
            if (operation.command == "update") payload.put("saveSessionId", operation.saveSessionId)
        }
        // contentHash is JSON null whenever no body was sent, for example on a note update without
        // contentChanged.
        val args = JSONObject()
            .put("protocolVersion", 1)
            .put("payloadVersion", 1)
            .put("accountUserId", operation.scope.accountUserId)
            .put("environmentId", operation.scope.environmentId)
            .put("dataEpoch", operation.scope.dataEpoch)
            .put("deviceId", operation.deviceId)
            .put("operationId", operation.operationId)
            .put("localSequence", operation.sequence)
            .put("entityType", operation.entityType)
            .put("localEntityId", operation.entityId)
            .put("command", operation.command)
            .put("contentHash", bodyHash ?: JSONObject.NULL)
            .put("args", payload)
        val envelope = args.toString()
        return operation.copy(envelope = envelope, envelopeHash = BodyCodec.hash(envelope))
            .also { updated -> store.db.durable { dao.putOperation(updated) } }
    }

    /**
     * Tells whether an operation sent a body: every create counts, and an update counts only when
     * its payload flagged contentChanged.
     */
    private fun sentBody(operation: OutboxOperation) =
        operation.command == "create" ||
            (operation.command == "update" && JSONObject(operation.payload).optBoolean("contentChanged"))

    /**
     * Returns the protocol command name, with archive becoming trash. It returns null for other
     * entity types, for payloads with legacyCaptureKey, for unmapped commands, and when announced
     * rejects the domain.
     */
    private fun protocolCommand(operation: OutboxOperation): String? {
        val domain = when (operation.entityType) {
            "note" -> "documents"
            "folder" -> "folders"
            else -> return null
        }
        if (JSONObject(operation.payload).has("legacyCaptureKey")) return null
        val command = when (operation.command) {
            "create" -> "create"
            "update" -> "update"
            "archive" -> "trash"
            "restore" -> "restore"
            else -> null
        } ?: return null
        return command.takeIf { announced("domains", domain) }
    }

    /**
     * Only sealProtocol's envelopes among those built here carry scopeToken.
     */
    private fun isProtocol(operation: OutboxOperation): Boolean =
        operation.envelope != null && JSONObject(operation.envelope).has("scopeToken")

    /**
     * Returns the resolved body text that a note create or content-changing update sends; every
     * other operation gets null.
     */
    private fun sentContent(operation: OutboxOperation): String? =
        if (
            operation.entityType == "note" &&
            (operation.command == "create" || JSONObject(operation.payload).optBoolean("contentChanged"))
        ) {
            store.resolveReferences(store.body(requireNotNull(operation.bodyRef)))
        } else {
            null
        }

    /**
     * Builds the protocol envelope, in which server capabilities supply the scopeToken and
     * dataEpoch.
     */
    private fun sealProtocol(operation: OutboxOperation, command: String): OutboxOperation {
        // Without capabilities, sealing fails with sync_unavailable and nothing is persisted.
        val capabilities = requireNotNull(capabilities()) { "sync_unavailable" }
        val isNote = operation.entityType == "note"
        val payload = JSONObject(operation.payload)
        listOf("contentChanged", "legacyCaptureKey", "_folders").forEach { payload.remove(it) }
        var expectedHash = operation.baseHash
        val dependencies = JSONArray(operation.dependsOn)
        for (position in 0 until dependencies.length()) {
            val dependency = requireNotNull(dao.operation(dependencies.getString(position)))
            if (dependency.state != "acknowledged") error("dependency_unavailable")
            // Unlike prepare, this matches dependencies of the operation's own entity type, so an
            // earlier folder create can also supply the hash.
            if (
                dependency.entityType == operation.entityType &&
                dependency.entityId == operation.entityId &&
                sentBody(dependency)
            ) {
                expectedHash = requireNotNull(dao.receipt(dependency.operationId)).contentHash
            }
        }
        listOf("folderId", "parentId").forEach { name ->
            stringOrNull(payload, name)?.let { localId ->
                val folder = requireNotNull(dao.folder(localId))
                val remote = folder.remoteId ?: requireNotNull(dao.mapping("folder", localId)).remoteId
                payload.put(name, remote)
            }
        }
        val content = sentContent(operation)
        if (content != null) {
            val bytes = BodyCodec.bytes(content).size
            // Bodies above the inline limit are described rather than sent inline.
            if (bytes > 180000) {
                payload.put("content", "").put(
                    "body",
                    JSONObject()
                        .put("sha256", BodyCodec.hash(content))
                        .put("bytes", bytes)
                        .put("partCount", BodyCodec.split(content).size),
                )
            } else {
                payload.put("content", content)
            }
        }
        val operationArg = JSONObject()
            .put("entityType", if (isNote) "documents" else "folders")
            .put("command", command)
        // trash, restore and update address the existing remote entity, so a missing remote id
        // throws dependency_unavailable.
        if (command != "create") {
            val remoteId = if (isNote) {
                dao.note(operation.entityId)?.remoteId
            } else dao.folder(operation.entityId)?.remoteId
            operationArg.put("id", requireNotNull(remoteId) { "dependency_unavailable" })
        }
        // trash and restore send no payload.
        if (command == "create" || command == "update") operationArg.put("payload", payload)
        val args = JSONObject()
            .put("protocolVersion", 1)
            .put("payloadVersion", 1)
            .put("scopeToken", capabilities.getString("scopeToken"))
            .put("dataEpoch", capabilities.getLong("dataEpoch"))
            .put("operationId", operation.operationId)
            .put("operation", operationArg)
        if (command != "create") {
            // Uses the store's base revision when it has one, otherwise the entity's stored
            // metadata JSON. optLong turns a missing revision field into 0.
            var base = store.baseRevision(operation.entityType, operation.entityId)
            if (base == null) {
                val metadata = if (isNote) {
                    requireNotNull(dao.note(operation.entityId)).metadata
                } else requireNotNull(dao.folder(operation.entityId)).metadata
                base = JSONObject(metadata)
            }
            args.put("baseRevision", base.optLong("revision"))
            // Only trash and restore send lifecycleRevision.
            if (command != "update") args.put("lifecycleRevision", base.optLong("lifecycleRevision"))
        }
        if (isNote && command == "update" && content != null) {
            args.put("expectedContentHash", requireNotNull(expectedHash))
        }
        if (isNote && command == "update") args.put("saveSessionId", operation.saveSessionId)
        // payloadHash is computed over all the other args, so it must be the last field added
        // before the args are turned into text.
        args.put("payloadHash", SyncCanonical.payloadHash(args))
        val envelope = args.toString()
        // Persisted exactly as in prepare, so the envelopeHash check there guards resends of
        // protocol envelopes too.
        return operation.copy(envelope = envelope, envelopeHash = BodyCodec.hash(envelope))
            .also { updated -> store.db.durable { dao.putOperation(updated) } }
    }

}
