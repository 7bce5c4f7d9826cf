/*
 * The smaller modules of the stand-in's data functions (see ConvexStore.kt): properties, graph
 * projections and saved graph views, assistant chats, the shared clipboard, file uploads, capture
 * leases, entity versions and transcriptions, note search.
 * Each answers from the same user's tables, so the graph and search read what the notes, tasks and
 * boards functions wrote.
 */
package standin

import org.json.JSONArray
import org.json.JSONObject

/** Property definitions ("propertyFields") and their values by entity ("propertyValues"). */
internal fun Space.properties(fn: String, args: JSONObject): Any? {
    val entity = args.optJSONObject("entity") ?: JSONObject()
    fun values() = rows("propertyValues").values.filter { it.optString("entityType") == entity.optString("type") && it.optString("entityId") == entity.optString("id") }
    return when (fn) {
        "list" -> page(rows("propertyFields").values.toList(), args, 30)
        "readEntity" -> {
            val own = values()
            JSONObject().put("definitions", JSONArray(own.mapNotNull { row("propertyFields", it.optString("fieldId")) }))
                .put("values", JSONArray(own)).put("uses", JSONArray())
        }
        // A write lands only on the revision it was made against; the value's revision then moves on.
        "write" -> {
            val field = row("propertyFields", args.text("fieldId"))
                ?: rows("propertyFields").values.firstOrNull { it.optString("key") == (args.text("fieldKey") ?: args.optJSONObject("definition")?.optString("key")) }
                ?: args.optJSONObject("definition")?.let { definition -> insert("propertyFields", definition).let { save("propertyFields", it.put("id", it.getString("_id"))) } }
                ?: throw FunctionError("Property not found")
            val fieldId = field.getString("_id")
            val current = values().firstOrNull { it.optString("fieldId") == fieldId }
            val revision = current?.optLong("revision") ?: 0L
            when {
                current != null && current.optString("operationId") == args.optString("operationId") -> JSONObject().put("status", "applied").put("fieldId", fieldId).put("revision", revision)
                args.optLong("expectedRevision") != revision -> JSONObject().put("status", "conflict").put("fieldId", fieldId).put("revision", revision)
                else -> {
                    val value = JSONObject().put("entityType", entity.optString("type")).put("entityId", entity.optString("id")).put("fieldId", fieldId)
                        .put("value", args.opt("value") ?: JSONObject.NULL).put("removed", args.optBoolean("removed")).put("revision", revision + 1)
                        .put("operationId", args.optString("operationId"))
                    if (current == null) insert("propertyValues", value) else patch("propertyValues", current.getString("_id"), value)
                    JSONObject().put("status", "applied").put("fieldId", fieldId).put("revision", revision + 1)
                }
            }
        }
        else -> throw missing("properties:$fn")
    }
}

/** The graph's read of the notes, tasks, boards, projects, folders and tags, one row shape each. */
internal fun Space.graphProjection(fn: String, args: JSONObject): Any? {
    fun named(row: JSONObject) = JSONObject().put("id", row.getString("_id")).put("name", row.optString("name"))
    return when (fn) {
        "listNotes" -> page(live("documents").map { note ->
            val content = note.optString("content")
            JSONObject().put("id", note.getString("_id")).put("title", note.optString("title")).put("folderId", note.opt("folderId"))
                .put("source", note.opt("source")).put("updatedAt", note.opt("updatedAt")).put("textSize", content.length)
                .put("links", JSONArray(Regex("\\[\\[([^\\]\\[\\n]+?)]]").findAll(content).map { it.groupValues[1].substringBefore('|').substringBefore('#').trim() }.toList()))
                .put("internalReferences", JSONArray(Regex("\\]\\((alrerix://ref/v1/[^)\\s]+)\\)").findAll(content).map { JSONObject().put("href", it.groupValues[1]) }.toList()))
        }, args, 256)
        "listTasks" -> page(live("tasks").map { task ->
            JSONObject().put("id", task.getString("_id")).put("title", task.optString("title")).put("status", task.opt("status"))
                .put("origin", task.opt("origin")).put("leadId", task.opt("leadId")).put("projectId", task.opt("projectId"))
        }, args, 256)
        "listFlows" -> JSONObject().put("flows", JSONArray(live("flows").map { named(it).put("stages", it.optJSONArray("stages") ?: JSONArray()) }))
            .put("cards", JSONArray(live("leads").map { card ->
                JSONObject().put("id", card.getString("_id")).put("title", card.optString("name")).put("flowId", card.opt("flowId"))
                    .put("stage", card.opt("stage")).put("origin", card.opt("origin"))
            }))
        "listTaskProjects" -> JSONArray(live("taskProjects").map(::named))
        "listTagProjection" -> JSONArray(rows("tags").values.map { named(it).put("color", it.opt("color")) })
        "listTagLinksPage" -> page(rows("tagLinks").values.toList(), args, 256)
        "sourceCountPage" -> JSONObject().put("isDone", true).put("continueCursor", "").put("counts", JSONObject().put(args.optString("domain"), when (args.optString("domain")) {
            "notes" -> live("documents").size
            "tasks" -> live("tasks").size
            "leads" -> live("leads").size
            else -> rows("tags").size
        }))
        else -> throw missing("graphProjection:$fn")
    }
}

/** Saved graph views: a save begins a revision, sends its layout in chunks and is finalized whole. */
internal fun Space.graphViews(fn: String, args: JSONObject): Any? {
    val viewId = args.optString("viewId")
    val saveId = "$viewId/${args.optString("revision")}"
    fun summary(view: JSONObject) = copy(view).apply { remove("chunks"); remove("_id") }
    return when (fn) {
        "list" -> JSONArray(rows("graphViews").values.map(::summary))
        "beginSave" -> {
            save("graphSaves", copy(args).put("_id", saveId).put("id", viewId).put("chunks", JSONObject())
                .put("createdAt", row("graphViews", viewId)?.optLong("createdAt") ?: now()))
            JSONObject().put("createdAt", row("graphSaves", saveId)!!.getLong("createdAt")).put("cleanupPending", false)
        }
        "saveLayoutChunk" -> { need("graphSaves", saveId, "Save").getJSONObject("chunks").put(args.optString("chunkIndex"), args.getJSONArray("positions")); null }
        "finalizeSave" -> {
            val pending = need("graphSaves", saveId, "Save")
            drop("graphSaves", saveId)
            val view = save("graphViews", copy(pending).put("_id", viewId))
            JSONObject().put("name", view.optString("name")).put("updatedAt", view.getLong("updatedAt")).put("cleanupPending", false)
        }
        "cancelSave" -> { row("graphSaves", saveId)?.let { drop("graphSaves", saveId) }; JSONObject().put("outcome", "cancelled").put("cleanupPending", false) }
        "cleanupLayoutRevision" -> JSONObject().put("cleanupPending", false)
        "listLayoutChunks" -> {
            val view = need("graphViews", viewId, "View").takeIf { it.optString("revision") == args.optString("revision") } ?: throw FunctionError("Revision not found")
            val chunks = view.getJSONObject("chunks")
            page(chunks.keys().asSequence().sortedBy(String::toInt).map { JSONObject().put("chunkIndex", it.toInt()).put("positions", chunks.getJSONArray(it)) }.toList(), args, 16)
        }
        "rename" -> patch("graphViews", viewId, JSONObject().put("name", args.optString("name").trim()), "View").let { JSONObject().put("name", it.optString("name")).put("updatedAt", it.getLong("updatedAt")) }
        "remove" -> { row("graphViews", viewId)?.let { drop("graphViews", viewId) }; JSONObject().put("cleanupRevisions", JSONArray()) }
        else -> throw missing("graphViews:$fn")
    }
}

/** Assistant chats ("chats", by their id) and their messages ("chatMessages"). */
internal fun Space.assistantChats(fn: String, args: JSONObject): Any? {
    val chatId = args.optString("chatId")
    fun chat() = need("chats", chatId, "Chat")
    fun kept(fields: JSONObject) = fields.apply {
        // Titles and memory are kept as the server's contract has them: titles on one line, both trimmed and cut.
        text("title")?.let { put("title", it.replace(Regex("\\s+"), " ").trim().take(120)) }
        text("memory")?.let { put("memory", it.trim().take(9_000)) }
    }
    fun change(fields: JSONObject) = chat().let { chat -> kept(fields).keys().forEach { chat.put(it, fields.get(it)) }; save("chats", chat.put("revision", chat.optLong("revision") + 1)) }
    fun messages() = rows("chatMessages").values.filter { it.optString("chatId") == chatId }
    fun paged(items: List<JSONObject>, size: Int): JSONObject {
        val from = args.text("cursor")?.toIntOrNull() ?: 0
        val to = minOf(items.size, from + args.optInt("limit", size))
        return JSONObject().put("items", JSONArray(items.subList(minOf(from, to), to))).put("continueCursor", if (to < items.size) to.toString() else JSONObject.NULL)
    }
    return when (fn) {
        "createChat" -> (rows("chats").values.firstOrNull { it.optString("legacyKey") == args.optString("legacyKey") } ?: insert("chats", kept(copy(args)).apply {
            remove("messages")
            put("revision", 1).put("memory", opt("memory") ?: JSONObject.NULL).put("scopeEntityIds", optJSONArray("scopeEntityIds") ?: JSONArray())
                .put("trashedAt", JSONObject.NULL).put("pinnedAt", JSONObject.NULL).put("turnStatus", "idle")
        }).also { save("chats", it.put("id", it.getString("_id"))) }).let { copy(it).put("messages", JSONArray(rows("chatMessages").values.filter { m -> m.optString("chatId") == it.getString("id") })) }
        "getThread" -> chat()
        "listThreads" -> paged(rows("chats").values.filter { (args.optString("filter") == "trash") == !it.isNull("trashedAt") }.sortedByDescending { it.optLong("updatedAt") }, 50)
        "listMessages" -> paged(messages(), 100)
        "appendMessage" -> {
            val message = args.getJSONObject("message")
            val known = messages().firstOrNull { it.optString("id") == message.optString("id") }
            if (known == null) insert("chatMessages", copy(message).put("chatId", chatId)) else patch("chatMessages", known.getString("_id"), message)
            change(JSONObject())
            JSONObject().put("ok", true)
        }
        "renameChat" -> change(JSONObject().put("title", args.optString("title")))
        "pinThread" -> change(JSONObject().put("pinnedAt", if (args.optBoolean("pinned")) now() else JSONObject.NULL))
        "trashThread", "restoreThread" -> change(JSONObject().put("trashedAt", if (fn == "trashThread") now() else JSONObject.NULL))
        "purgeThread" -> { chat(); messages().forEach { drop("chatMessages", it.getString("_id")) }; drop("chats", chatId); JSONObject().put("ok", true) }
        "saveChat" -> change(copy(args).apply { remove("chatId"); remove("messages"); remove("expectedRevision") })
        "setGenerating" -> change(JSONObject().put("turnStatus", args.text("status") ?: if (args.optBoolean("generating")) "generating" else "done"))
        else -> throw missing("assistantChats:$fn")
    }
}

/** The shared clipboard: the account's switch and the copies, numbered as they arrive. */
internal fun Space.clipboardSync(fn: String, args: JSONObject): Any? = when (fn) {
    "setting" -> JSONObject().put("enabled", prefs.opt("clipboardSync") ?: JSONObject.NULL)
    "setEnabled" -> { prefs.put("clipboardSync", args.optBoolean("enabled")); JSONObject().put("enabled", args.optBoolean("enabled")) }
    "add" -> insert("clips", copy(args).put("seq", clock + 1))
    "since" -> JSONArray(rows("clips").values.filter { it.optLong("seq") > args.optLong("after") })
    else -> throw missing("clipboardSync:$fn")
}

/** Uploads: a ticket hands out the storage address, and commit files what was posted there. */
internal fun Space.files(fn: String, args: JSONObject): Any? = when (fn) {
    "prepareUpload" -> insert("uploadTickets", args).let { JSONObject().put("ticketId", it.getString("_id")).put("uploadUrl", backend.base + "/api/storage/upload") }
    "commitUpload" -> {
        need("uploadTickets", args.optString("ticketId"), "Upload")
        val storageId = args.optString("storageId")
        val bytes = storage[storageId]?.second ?: throw FunctionError("File not found")
        rows("userFiles").values.firstOrNull { it.optString("storageId") == storageId }
            ?: insert("userFiles", JSONObject().put("storageId", storageId).put("size", bytes.size).put("url", backend.base + "/api/storage/" + storageId))
    }
    "storageUsage" -> JSONObject().put("used_bytes", rows("userFiles").values.sumOf { it.optLong("size") }).put("limit_bytes", 0).put("warn", false).put("full", false)
    else -> throw missing("files:$fn")
}

/** One capture of a kind at a time for the account: a lease is held by beating within 90 s. */
internal fun Space.captureLeases(fn: String, args: JSONObject): Any? {
    val lease = row("captureLeases", args.optString("leaseId"))
    return when (fn) {
        "acquire" -> {
            val held = rows("captureLeases").values.filter { it.optString("kind") == args.optString("kind") && now() - it.optLong("updatedAt") < 90_000 }
            if (held.any { it.optString("deviceId") != args.optString("deviceId") } && !args.optBoolean("takeover")) JSONObject().put("ok", false).put("code", "CAPTURE_CONFLICT")
            else {
                rows("captureLeases").values.filter { it.optString("kind") == args.optString("kind") }.toList().forEach { drop("captureLeases", it.getString("_id")) }
                JSONObject().put("ok", true).put("leaseId", insert("captureLeases", args).getString("_id"))
            }
        }
        "heartbeat" -> if (lease == null) JSONObject().put("ok", false).put("code", "CAPTURE_REVOKED")
            else JSONObject().put("ok", true).put("leaseId", save("captureLeases", lease).getString("_id"))
        "release" -> { lease?.let { drop("captureLeases", it.getString("_id")) }; JSONObject().put("ok", true) }
        else -> throw missing("captureLeases:$fn")
    }
}

/** Versions of a task's or card's text, and the transcriptions filed against it. */
internal fun Space.entityEditor(fn: String, args: JSONObject): Any? {
    fun of(table: String) = rows(table).values.filter { it.optString("module") == args.optString("module") && it.optString("entityId") == args.optString("entityId") }
    return when (fn) {
        "createVersion" -> insert("entityVersions", args)
        "listVersions" -> JSONArray(of("entityVersions").reversed())
        "listTranscriptions" -> JSONArray(of("transcriptions").filter { args.text("blockId") == null || it.optString("blockId") == args.optString("blockId") })
        else -> throw missing("entityEditor:$fn")
    }
}

/** Notes whose title (note_inline) or body (note_body) holds the searched text. */
internal fun Space.connectorSearch(fn: String, args: JSONObject): Any? {
    if (fn != "page") throw missing("connectorSearch:$fn")
    val term = args.optString("searchText").trim()
    val field = if (args.optString("target") == "note_body") "content" else "title"
    return page(live("documents").filter { it.optString(field).contains(term, ignoreCase = true) }.map { note ->
        val text = note.optString(field)
        val at = text.indexOf(term, ignoreCase = true)
        JSONObject().put("id", note.getString("_id")).put("title", note.optString("title")).put("excerpt", text.substring(maxOf(0, at - 40), minOf(text.length, at + term.length + 80)))
    }, args, 10)
}
