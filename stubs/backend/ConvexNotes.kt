/*
 * The notes side of the stand-in's data functions (see ConvexStore.kt): the sync protocol
 * (sync:*) with its change log, documents and their versions and staged bodies, folders, tags,
 * links between entities, preferences and the user. A document or folder write, through sync:apply
 * or the older documents:/folders: mutations, bumps the row's revision and appends one change to
 * the log that sync:changesSince pages and sync:head reports. Bodies are kept whole on the row
 * (staged parts are joined when the write names them), so documents come back with inline content.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

private val Space.head: String get() = (log.lastOrNull()?.getLong("sequence") ?: 0L).toString()

/** Bumps a document's or folder's revisions and logs the change. */
private fun Space.written(domain: String, row: JSONObject, operationId: String?, lifecycle: Boolean = false, purged: Boolean = false): JSONObject {
    row.put("revision", row.optLong("revision") + 1)
    if (lifecycle || !row.has("lifecycleRevision")) row.put("lifecycleRevision", row.optLong("lifecycleRevision") + 1)
    if (!purged) save(domain, row)
    val sequence = tick()
    log += JSONObject().put("shard", 0).put("sequence", sequence).put("cursor", sequence.toString())
        .put("entityType", domain).put("entityId", row.getString("_id")).put("revision", row.getLong("revision"))
        .put("lifecycleRevision", row.getLong("lifecycleRevision"))
        .put("lifecycle", if (purged) "purged" else if (row.archived()) "trashed" else "active")
        .put("operationId", operationId ?: JSONObject.NULL).put("transactionEnd", true).put("transactionSize", 1)
    return row
}

/** Sets a document's body: inline content, or the staged body a write names by id or by hash. */
private fun Space.body(row: JSONObject, fields: JSONObject) {
    val staged = fields.text("contentBodyId")?.let { row(BODIES, it) }
        ?: fields.optJSONObject("body")?.let { ref -> rows(BODIES).values.firstOrNull { it.optString("sha256") == ref.optString("sha256") } }
    val content = staged?.let { parts -> parts.getJSONArray("parts").strings().joinToString("") } ?: fields.opt("content") as? String ?: return
    row.put("content", content).put("contentHash", sha256(content))
        .put("listing", JSONObject().put("preview", content.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim().take(180)))
}

/** Creates, updates, trashes or restores a document or folder; returns the row. */
private fun Space.write(domain: String, command: String, id: String?, payload: JSONObject, operationId: String?): JSONObject {
    val fields = copy(payload).apply { listOf("id", "content", "contentBodyId", "body", "bodyProtocol", "expectedContentHash", "saveSessionId").forEach { remove(it) } }
    return when (command) {
        "create" -> {
            val row = copy(fields).put("archivedAt", JSONObject.NULL)
            if (domain == "documents") body(row, payload)
            written(domain, insert(domain, row), operationId)
        }
        "update" -> written(domain, need(domain, id, NOUN.getValue(domain)).also { row ->
            fields.keys().forEach { row.put(it, fields.get(it)) }
            if (domain == "documents") body(row, payload)
        }, operationId)
        else -> {
            val at = if (command == "restore") JSONObject.NULL else now()
            // A folder is trashed or restored with the folders under it.
            val ids = if (domain == "folders") subfolders(id) else listOf(id)
            ids.map { written(domain, need(domain, it, NOUN.getValue(domain)).put("archivedAt", at), operationId, lifecycle = true) }.first()
        }
    }
}

private fun Space.subfolders(id: String?): List<String?> =
    listOf(id) + live(FOLDERS).plus(archived(FOLDERS)).filter { it.text("parentId") == id }.flatMap { subfolders(it.getString("_id")) }

private fun Space.purge(domain: String, id: String) {
    val ids = if (domain == "folders") subfolders(id) else listOf(id)
    ids.forEach { each -> row(domain, each)?.let { drop(domain, each!!); written(domain, it, null, lifecycle = true, purged = true) } }
}

private const val BODIES = "documentBodies"
private const val FOLDERS = "folders"
private val NOUN = mapOf("documents" to "Document", FOLDERS to "Folder")

/** A document as the app reads it; [content] false leaves the body out (listing pages). */
private fun document(row: JSONObject, content: Boolean = true) = copy(row).also { if (!content) it.remove("content") }

internal fun Space.sync(fn: String, args: JSONObject): Any? = when (fn) {
    "capabilities" -> JSONObject().put("protocolVersion", 1).put("payloadVersion", 1).put("scopeToken", "scope-$user").put("dataEpoch", 1)
        .put("changeDomains", JSONArray(listOf("documents", FOLDERS))).put("domains", JSONArray(listOf("documents", FOLDERS)))
    "head" -> JSONObject().put("headCursor", head)
    "changesSince" -> {
        val after = if (args.isNull("cursor")) null else args.optString("cursor").toLongOrNull()
        when {
            args.isNull("cursor") -> JSONObject().put("headCursor", head).put("changes", JSONArray()).put("hasMore", false)
            after == null || after > head.toLong() -> JSONObject().put("status", "RESET_REQUIRED")
            else -> {
                val newer = log.filter { it.getLong("sequence") > after }
                val taken = newer.take(args.optInt("limit", 100))
                JSONObject().put("changes", JSONArray(taken)).put("hasMore", newer.size > taken.size)
                    .put("nextCursor", taken.lastOrNull()?.getString("cursor") ?: head).put("headCursor", head)
            }
        }
    }
    "ack" -> JSONObject().put("status", "ok")
    "operationStatus" -> row("syncReceipts", args.optString("operationId"))?.let { copy(it).put("status", "already_applied") }
    "apply" -> {
        val operationId = args.getString("operationId")
        row("syncReceipts", operationId)?.let { copy(it).put("status", "already_applied") } ?: run {
            val operation = args.getJSONObject("operation")
            val domain = operation.getString("entityType")
            val payload = copy(operation.optJSONObject("payload") ?: JSONObject())
            if (operation.optString("command") == "create") payload.put(if (domain == FOLDERS) "creationRequestId" else "captureRequestId", operationId)
            val id = operation.text("id")
            val current = row(domain, id)
            val receipt = JSONObject().put("_id", operationId).put("operationId", operationId)
            when {
                operation.optString("command") != "create" && current == null -> receipt.put("status", "entity_purged").put("entityId", id)
                operation.optString("command") == "update" && current!!.archived() -> receipt.put("status", "entity_trashed").put("entityId", id)
                args.text("expectedContentHash") != null && args.optString("expectedContentHash") != current?.optString("contentHash") ->
                    receipt.put("status", "conflict").put("entityId", id)
                else -> {
                    val row = write(domain, operation.getString("command").replace("trash", "remove"), id, payload, operationId)
                    save("syncReceipts", receipt.put("status", "applied").put("entityId", row.getString("_id")).put("revision", row.getLong("revision"))
                        .put("contentHash", row.opt("contentHash") ?: JSONObject.NULL).put("cursor", head))
                }
            }
        }
    }
    else -> throw missing("sync:$fn")
}

internal fun Space.documents(fn: String, args: JSONObject): Any? = when (fn) {
    "get" -> document(row("documents", args.optString("id")) ?: throw FunctionError("Document not found"))
    "listPage" -> page(rows("documents").values.filter { it.archived() == args.optBoolean("archived") }.map { document(it) }, args)
    "listMetaPage", "listDisplayPage" -> page(live("documents").map { document(it, content = false) }, args)
    "create" -> write("documents", "create", null, args, args.text("captureRequestId"))
    "update", "remove", "restore" -> write("documents", fn, args.optString("id"), args, null)
    "purge" -> { purge("documents", args.getString("id")); null }
    "setBodyListing" -> row(BODIES, args.optString("bodyId"))?.let { save(BODIES, it.put("listing", args.opt("listing"))) }
    // Versions: a snapshot of the document's title and body when it was taken.
    "createVersion" -> {
        val source = need("documents", args.optString("documentId"), "Document")
        insert("documentVersions", JSONObject().put("documentId", source.getString("_id")).put("title", source.optString("title"))
            .put("content", source.optString("content")).put("contentHash", source.opt("contentHash")).put("origin", args.optString("origin", "manual")))
    }
    "listVersionsPage" -> page(rows("documentVersions").values.filter { it.optString("documentId") == args.optString("documentId") }.reversed(), args)
    "getVersion" -> need("documentVersions", args.optString("versionId"), "Version").takeIf { it.optString("documentId") == args.optString("documentId") }
        ?: throw FunctionError("Version not found")
    else -> throw missing("documents:$fn")
}

/** Large bodies sent in parts: begin names the body, parts arrive by index, finish says when all are in. */
internal fun Space.documentBodies(fn: String, args: JSONObject): Any? = when (fn) {
    "begin" -> rows(BODIES).values.firstOrNull { it.optString("sha256") == args.optString("sha256") && it.optBoolean("ready") }
        ?.let { JSONObject().put("bodyId", it.getString("_id")).put("ready", true) }
        ?: insert(BODIES, copy(args).put("parts", JSONArray()).put("ready", false)).let { JSONObject().put("bodyId", it.getString("_id")).put("ready", false) }
    "putPart" -> { need(BODIES, args.optString("bodyId"), "Body").getJSONArray("parts").put(args.getInt("index"), args.getString("text")); null }
    "finish" -> need(BODIES, args.optString("bodyId"), "Body").let { body ->
        val parts = body.getJSONArray("parts")
        val ready = parts.length() == body.optInt("partCount") && (0 until parts.length()).none { parts.isNull(it) }
        save(BODIES, body.put("ready", ready))
        JSONObject().put("ready", ready)
    }
    "readPage" -> need(BODIES, args.optString("bodyId"), "Body").let { body ->
        val parts = body.getJSONArray("parts").strings()
        val from = args.optInt("offset")
        JSONObject().put("texts", JSONArray(parts.subList(minOf(from, parts.size), minOf(parts.size, from + 4))))
            .put("partCount", body.optInt("partCount")).put("bytes", body.optLong("bytes")).put("sha256", body.optString("sha256")).put("encoding", "text")
    }
    else -> throw missing("documentBodies:$fn")
}

internal fun Space.folders(fn: String, args: JSONObject): Any? = when (fn) {
    "list" -> JSONArray(live(FOLDERS))
    "listArchived" -> JSONArray(archived(FOLDERS))
    "create" -> write(FOLDERS, "create", null, args, args.text("creationRequestId"))
    "update", "remove", "restore" -> write(FOLDERS, fn, args.optString("id"), args, null)
    "hardDelete" -> { purge(FOLDERS, args.getString("id")); null }
    // The order of the folders under one parent ("root" at the top) is kept in the preferences.
    "reorder" -> {
        val ids = args.getJSONArray("orderedIds")
        val parent = ids.strings().firstNotNullOfOrNull { row(FOLDERS, it) }?.text("parentId") ?: "root"
        preferences().getJSONObject("folderOrder").put(parent, ids)
        JSONObject().put("ok", true)
    }
    else -> throw missing("folders:$fn")
}

internal fun Space.tags(fn: String, args: JSONObject): Any? = when (fn) {
    "listTags" -> JSONArray(rows("tags").values)
    "listAllTagLinks" -> JSONArray(rows("tagLinks").values)
    "createTag" -> insert("tags", JSONObject().put("name", args.optString("name").trim()).put("color", args.optString("color")))
    "renameTag", "setTagColor" -> generic("tags", "update", args, "Tag")
    "deleteTag" -> { unlinkTag(args.optString("id")); drop("tags", args.optString("id")); null }
    "attachTag" -> rows("tagLinks").values.firstOrNull { sameLink(it, args) } ?: insert("tagLinks", JSONObject()
        .put("tagId", args.optString("tagId")).put("entityType", args.optString("entityType")).put("entityId", args.optString("entityId")))
    "detachTag" -> { rows("tagLinks").values.filter { sameLink(it, args) }.forEach { drop("tagLinks", it.getString("_id")) }; null }
    // The source tag's links move to the target, and the source goes.
    "mergeTags" -> {
        val source = args.optString("sourceId")
        rows("tagLinks").values.filter { it.optString("tagId") == source }.toList().forEach { link ->
            drop("tagLinks", link.getString("_id"))
            if (rows("tagLinks").values.none { sameLink(it, copy(link).put("tagId", args.optString("targetId"))) }) insert("tagLinks", copy(link).put("tagId", args.optString("targetId")))
        }
        drop("tags", source)
        need("tags", args.optString("targetId"), "Tag")
    }
    else -> throw missing("tags:$fn")
}

private fun sameLink(link: JSONObject, args: JSONObject) =
    listOf("tagId", "entityType", "entityId").all { link.optString(it) == args.optString(it) }

private fun Space.unlinkTag(id: String) = rows("tagLinks").values.filter { it.optString("tagId") == id }.toList().forEach { drop("tagLinks", it.getString("_id")) }

/** Links between two entities, the same in either direction. */
internal fun Space.entityLinks(fn: String, args: JSONObject): Any? {
    fun same(link: JSONObject) = listOf(listOf("fromType", "fromId", "toType", "toId"), listOf("toType", "toId", "fromType", "fromId"))
        .any { keys -> keys.zip(listOf("fromType", "fromId", "toType", "toId")).all { (mine, theirs) -> link.optString(mine) == args.optString(theirs) } }
    return when (fn) {
        "listAllLinks" -> JSONArray(rows("entityLinks").values.map { copy(it).put("linkId", it.getString("_id")) })
        "linkEntities" -> rows("entityLinks").values.firstOrNull(::same) ?: insert("entityLinks", JSONObject()
            .put("fromType", args.optString("fromType")).put("fromId", args.optString("fromId")).put("toType", args.optString("toType")).put("toId", args.optString("toId")))
        "unlinkEntities" -> { rows("entityLinks").values.filter(::same).forEach { drop("entityLinks", it.getString("_id")) }; null }
        else -> throw missing("entityLinks:$fn")
    }
}

internal fun Space.userPreferences(fn: String, args: JSONObject): Any? {
    val prefs = preferences()
    return when (fn) {
        "get" -> prefs
        "setFormatPresets", "setCustomPrompts", "setAvatar", "setGrammarCheck" -> { args.keys().forEach { prefs.put(it, args.get(it)) }; prefs }
        "addDictionaryWord" -> prefs.getJSONArray("customDictionary").let { words ->
            if (args.optString("word") !in words.strings()) words.put(args.optString("word")); prefs
        }
        // Favorites: add, remove, or move an id before or after another.
        "applyFavoriteOps" -> {
            val favorites = prefs.getJSONArray("favoriteFolderIds").strings().toMutableList()
            args.optJSONArray("ops")?.objects()?.forEach { op ->
                val id = op.optString("id")
                if (op.optString("type") != "add") favorites.remove(id)
                if (op.optString("type") == "add" && id !in favorites) favorites += id
                if (op.optString("type") == "move") {
                    val at = favorites.indexOf(op.optString("targetId"))
                    if (at < 0) favorites += id else favorites.add(if (op.optString("edge") == "after") at + 1 else at, id)
                }
            }
            prefs.put("favoriteFolderIds", JSONArray(favorites))
            JSONObject().put("ok", true).put("favoriteIds", JSONArray(favorites))
        }
        // Saved board views merge by id; the newer updatedAt of a view wins.
        "mergeSavedCrmViews" -> {
            val saved = prefs.optJSONObject("savedCrmViews") ?: JSONObject().put("version", 2).put("views", JSONArray()).put("activeByScope", JSONObject())
            val views = saved.getJSONArray("views").objects().associateBy { it.optString("id") }.toMutableMap()
            args.getJSONObject("savedCrmViews").optJSONArray("views")?.objects()?.forEach { view ->
                if ((views[view.optString("id")]?.optLong("updatedAt") ?: Long.MIN_VALUE) <= view.optLong("updatedAt")) views[view.optString("id")] = view
            }
            prefs.put("savedCrmViews", saved.put("views", JSONArray(views.values)))
            JSONObject().put("ok", true).put("savedCrmViews", saved)
        }
        else -> throw missing("userPreferences:$fn")
    }
}

/** The signed-in user: no name or address is known here, only the id and the mail choices. */
internal fun Space.users(fn: String, args: JSONObject): Any? {
    val profile = rows("users").getOrPut(user) { JSONObject().put("_id", user).put("id", user).put("marketingOptIn", false).put("firstWeekNotices", JSONObject.NULL) }
    return when (fn) {
        "current" -> profile
        "setMarketing" -> profile.put("marketingOptIn", args.optBoolean("optIn"))
        "setFirstWeekNotices" -> profile.put("firstWeekNotices", args.optBoolean("on"))
        else -> throw missing("users:$fn")
    }
}

/** No deletion is ever scheduled here, so the status is "none" and a cancel changes nothing. */
internal fun Space.accountDeletion(fn: String, args: JSONObject): Any? = when (fn) {
    // A deletion is asked for on the web page (the stand-in serves none): a row "accountDeletion/user" with purgeAt.
    "status" -> row("accountDeletion", user)?.let { JSONObject().put("status", "pending").put("purgeAt", it.getLong("purgeAt")).put("purging", false) }
        ?: JSONObject().put("status", "none").put("purgeAt", JSONObject.NULL).put("purging", false)
    "cancel" -> { rows("accountDeletion").remove(user); accountDeletion("status", args) }
    else -> throw missing("accountDeletion:$fn")
}
