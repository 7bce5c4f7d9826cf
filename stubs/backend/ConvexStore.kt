/*
 * Stand-in for the app's data functions: the Convex queries, mutations and actions it calls
 * (POST /api/query|mutation|action), their live queries over the sync WebSocket, and file storage
 * (upload addresses and downloads). One in-memory Space a user holds every table; what a mutation
 * writes, a later query reads, and a live query whose value a write changed gets a Transition.
 * The functions are grouped by module in the Convex*.kt files beside this one; a module's verbs
 * that only create, patch, trash, restore, drop, get or list rows go through Space.generic. Nothing
 * is kept on disk, no function checks plans or quotas, and an unknown function is refused as Convex
 * refuses it. Written from the app's callers (net/, local/, flows/, graph/, properties/,
 * assistant/ ...), not from any server code.
 */
package standin

import java.security.MessageDigest
import java.util.UUID
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class ConvexStore(private val backend: StandInBackend) {
    private val spaces = HashMap<String, Space>()
    private val sockets = mutableSetOf<LiveSocket>()
    /** Uploaded bytes by storage id: (content type, bytes). */
    private val files = HashMap<String, Pair<String, ByteArray>>()

    /** Runs one function for [user]; a mutation or action then refreshes that user's live queries. */
    @Synchronized
    fun call(kind: String, path: String, args: JSONObject, user: String): Any? {
        val value = space(user).answer(path, args)
        if (kind != "query") sockets.filter { it.user == user }.forEach { it.refresh() }
        return value
    }

    /** The user's data, made on first use. */
    @Synchronized
    internal fun space(user: String): Space = spaces.getOrPut(user) { Space(user, backend, files) }

    /** One sync WebSocket: Authenticate names the user, ModifyQuerySet adds or removes queries. */
    fun liveSocket(): WebSocketListener = LiveSocket()

    /** Closes the open sockets, so the server can stop. */
    @Synchronized
    fun close() = sockets.toList().forEach { it.cancel() }

    /** Uploads (POST /api/storage/upload) keep the bytes; GET /api/storage/<id> serves them back. */
    fun http(request: RecordedRequest, user: String?): MockResponse? {
        val path = request.path.orEmpty().substringBefore('?')
        return when {
            request.method == "POST" && path == "/api/storage/upload" -> synchronized(this) {
                val id = "kg" + UUID.randomUUID().toString().replace("-", "")
                files[id] = (request.getHeader("Content-Type") ?: "application/octet-stream") to request.body.readByteArray()
                MockResponse().setBody(JSONObject().put("storageId", id).toString())
            }
            request.method == "GET" && path.startsWith("/api/storage/") -> synchronized(this) {
                files[path.removePrefix("/api/storage/")]
            }?.let { (type, bytes) -> MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes)) }
                ?: MockResponse().setResponseCode(404)
            else -> null
        }
    }

    private inner class LiveSocket : WebSocketListener() {
        var user: String? = null
        private var socket: WebSocket? = null
        private val queries = HashMap<Int, Pair<String, JSONObject>>()
        private val sent = HashMap<Int, String>()
        private var version = 0

        override fun onOpen(webSocket: WebSocket, response: Response) {
            synchronized(this@ConvexStore) { socket = webSocket; sockets += this }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val message = runCatching { JSONObject(text) }.getOrNull() ?: return
            synchronized(this@ConvexStore) { receive(webSocket, message) }
        }

        private fun receive(webSocket: WebSocket, message: JSONObject) {
            when (message.optString("type")) {
                "Authenticate" -> {
                    user = backend.accounts.userOf("Bearer " + message.optString("value"))
                    if (user == null) webSocket.send(JSONObject().put("type", "AuthError").put("error", "Could not verify the token").put("baseVersion", message.optInt("baseVersion")).toString())
                }
                "ModifyQuerySet" -> {
                    message.optJSONArray("modifications")?.objects()?.forEach {
                        val id = it.optInt("queryId")
                        if (it.optString("type") == "Add") queries[id] = it.optString("udfPath") to (it.optJSONArray("args")?.optJSONObject(0) ?: JSONObject())
                        else { queries.remove(id); sent.remove(id) }
                    }
                    version = message.optInt("newVersion", version)
                    refresh(force = true)
                }
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = forget()
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = forget()
        private fun forget() { synchronized(this@ConvexStore) { sockets -= this } }
        fun cancel() = socket?.close(1001, "stopping")

        /** Sends the queries whose value changed since last sent (all of them when [force]). */
        fun refresh(force: Boolean = false) {
            val owner = user ?: return
            val changes = queries.mapNotNull { (id, query) ->
                val update = try {
                    JSONObject().put("type", "QueryUpdated").put("value", space(owner).answer(query.first, JSONObject(query.second.toString())) ?: JSONObject.NULL)
                } catch (e: FunctionError) {
                    JSONObject().put("type", "QueryFailed").put("errorMessage", e.message)
                }
                update.put("queryId", id).put("logLines", JSONArray())
                update.takeIf { force || sent[id] != it.toString() }?.also { sent[id] = it.toString() }
            }
            if (changes.isEmpty() && !force) return
            val stamp = { JSONObject().put("querySet", version).put("identity", 0).put("ts", System.currentTimeMillis().toString()) }
            socket?.send(JSONObject().put("type", "Transition").put("startVersion", stamp()).put("endVersion", stamp())
                .put("modifications", JSONArray(changes)).toString())
        }
    }
}

/** One user's data: tables of rows by _id in the order they were made, and a change counter. */
internal class Space(val user: String, val backend: StandInBackend, val storage: MutableMap<String, Pair<String, ByteArray>>) {
    private val tables = HashMap<String, LinkedHashMap<String, JSONObject>>()
    /** "table/id" -> the change number that last wrote the row; dropped rows keep theirs in [dropped]. */
    private val changes = HashMap<String, Long>()
    val dropped = HashMap<String, LinkedHashMap<String, Long>>()
    var clock = 0L
        private set
    val prefs = JSONObject()
    /** The notes change log (documents and folders), oldest first. */
    val log = mutableListOf<JSONObject>()

    fun answer(path: String, args: JSONObject): Any? {
        val module = path.substringBefore(':')
        val fn = path.substringAfter(':')
        val handler = MODULES[module] ?: throw missing(path)
        return handler(this, fn, args)
    }

    fun rows(table: String): MutableMap<String, JSONObject> = tables.getOrPut(table) { LinkedHashMap() }
    fun row(table: String, id: String?): JSONObject? = id?.let { rows(table)[it] }
    fun need(table: String, id: String?, noun: String = "Row"): JSONObject = row(table, id) ?: throw FunctionError("$noun not found")
    fun live(table: String) = rows(table).values.filter { !it.archived() }
    fun archived(table: String) = rows(table).values.filter { it.archived() }
    fun tick() = ++clock
    fun changedAt(table: String, id: String) = changes["$table/$id"] ?: 0L

    /** Stores [row] under its _id, stamping updatedAt and a new change number. */
    fun save(table: String, row: JSONObject): JSONObject {
        val id = row.getString("_id")
        rows(table)[id] = row.put("updatedAt", now())
        changes["$table/$id"] = tick()
        return row
    }

    /** A new row from [fields] with a fresh _id, _creationTime and createdAt. */
    fun insert(table: String, fields: JSONObject): JSONObject {
        val id = table.filter(Char::isLetter).take(2).lowercase() + (clock + 1) + UUID.randomUUID().toString().take(6)
        val now = now()
        return save(table, copy(fields).put("_id", id).put("_creationTime", now).put("createdAt", fields.opt("createdAt") ?: now))
    }

    /** Merges [fields] (less its id) into the row [id]. */
    fun patch(table: String, id: String?, fields: JSONObject, noun: String = "Row"): JSONObject {
        val row = need(table, id, noun)
        fields.keys().forEach { if (it != "id") row.put(it, fields.get(it)) }
        return save(table, row)
    }

    fun drop(table: String, id: String) {
        rows(table).remove(id)
        dropped.getOrPut(table) { LinkedHashMap() }[id] = tick()
    }

    /**
     * The verbs any module's table answers: create/add, update/set/rename, remove/trash/archive,
     * restore, purge/hardDelete, get, list and listArchived, by the args' id.
     */
    fun generic(table: String, fn: String, args: JSONObject, noun: String = "Row"): Any? = when {
        fn == "get" -> row(table, args.optString("id"))
        fn == "list" -> JSONArray(live(table))
        fn == "listArchived" -> JSONArray(archived(table))
        fn.startsWith("create") || fn.startsWith("add") -> insert(table, args)
        fn.startsWith("update") || fn.startsWith("set") || fn.startsWith("rename") -> patch(table, args.optString("id"), args, noun)
        fn in setOf("remove", "trash", "archive") -> patch(table, args.optString("id"), JSONObject().put("archivedAt", now()), noun)
        fn == "restore" -> patch(table, args.optString("id"), JSONObject().put("archivedAt", JSONObject.NULL), noun)
        fn == "purge" || fn == "hardDelete" -> { need(table, args.optString("id"), noun); drop(table, args.getString("id")); null }
        else -> throw missing("$table:$fn")
    }

    /** The user's preferences, with the empty values a new account starts from. */
    fun preferences(): JSONObject {
        listOf("formatPresets", "favoriteFolderIds", "customPrompts", "customDictionary").forEach { if (!prefs.has(it)) prefs.put(it, JSONArray()) }
        if (!prefs.has("folderOrder")) prefs.put("folderOrder", JSONObject())
        if (!prefs.has("avatar")) prefs.put("avatar", JSONObject.NULL)
        return prefs
    }

    companion object {
        private val MODULES = mapOf<String, Space.(String, JSONObject) -> Any?>(
            "sync" to Space::sync, "documents" to Space::documents, "documentBodies" to Space::documentBodies,
            "folders" to Space::folders, "tags" to Space::tags, "entityLinks" to Space::entityLinks,
            "userPreferences" to Space::userPreferences, "users" to Space::users, "accountDeletion" to Space::accountDeletion,
            "tasks" to Space::tasks, "taskProjects" to Space::taskProjects, "crm" to Space::crm,
            "properties" to Space::properties, "graphProjection" to Space::graphProjection, "graphViews" to Space::graphViews,
            "assistantChats" to Space::assistantChats, "clipboardSync" to Space::clipboardSync, "files" to Space::files,
            "captureLeases" to Space::captureLeases, "entityEditor" to Space::entityEditor,
            "connectorSearch" to Space::connectorSearch,
        )
    }
}

/** Refuses a function this stand-in does not hold, in Convex's words. */
internal fun missing(path: String) = FunctionError("Could not find public function for '$path'")

internal fun now() = System.currentTimeMillis()
internal fun copy(json: JSONObject) = JSONObject(json.toString())
internal fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }
internal fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
internal fun JSONObject.text(key: String): String? = if (has(key) && !isNull(key)) optString(key).takeIf { it.isNotEmpty() } else null
internal fun JSONObject.archived() = listOf("archivedAt", "deletedAt", "trashedAt").any { has(it) && !isNull(it) && optLong(it) != 0L }
internal fun sha256(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/** {page, isDone, continueCursor} of [rows] for Convex's paginationOpts {numItems, cursor}; cursors are offsets. */
internal fun page(rows: List<Any>, args: JSONObject, size: Int = 100): JSONObject {
    val options = args.optJSONObject("paginationOpts") ?: JSONObject()
    val from = options.text("cursor")?.toIntOrNull() ?: 0
    val to = minOf(rows.size, from + options.optInt("numItems", size))
    return JSONObject().put("page", JSONArray(rows.subList(minOf(from, to), to))).put("isDone", to >= rows.size).put("continueCursor", to.toString())
}
