/*
 * Stores graph views on a remote backend through named query and mutation calls. Saving follows a
 * fixed order: beginSave opens a new random revision, the layout goes up in chunks of 250
 * positions under that revision, and finalizeSave closes it, with cancelSave sent if any step
 * after beginSave throws. Loading pages through one revision's chunks and checks them against the
 * chunk and node counts stored in the view. Any mutation reply may ask for a revision cleanup,
 * which is best-effort and only logged when it fails.
 */
package com.alrerix.android.graph

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

internal class GraphViewsRepository(private val remote: GraphViewsRemote) {
    fun list(): List<SavedGraphView> {
        val result = remote.query("graphViews:list", JSONObject())
        // A reply that is not an array throws IllegalStateException, while entries that summary
        // cannot read are dropped by mapNotNull.
        val array = result as? JSONArray ?: error("graphViews:list returned no list")
        return (0 until array.length()).mapNotNull { GraphViewFormat.summary(array.opt(it)) }
    }

    // Repeats the cleanup call while the server reports more work, at most 64 times.
    private fun cleanup(viewId: String, revision: String) {
        // Stops at the first reply without cleanupPending true, and after 64 rounds returns
        // quietly even if work remains.
        repeat(64) {
            val result = remote.mutation("graphViews:cleanupLayoutRevision", JSONObject()
                .put("viewId", viewId)
                .put("revision", revision))
            if (!result.optBoolean("cleanupPending")) return
        }
    }

    private fun cleanupLater(viewId: String, result: JSONObject) {
        // Cleanup runs only when the reply names a non-empty cleanupRevision and sets
        // cleanupPending, and its exceptions are logged so they never fail the save, cancel or
        // remove that triggered it.
        val revision = result.optString("cleanupRevision").takeIf { it.isNotEmpty() }
            ?: return
        if (!result.optBoolean("cleanupPending")) return
        runCatching { cleanup(viewId, revision) }
            .onFailure { Log.w("AlrerixGraph", "Saved view cleanup left for the server", it) }
    }

    fun save(
        id: String,
        name: String,
        state: JSONObject,
        positions: List<GraphViewPosition>,
        createdAt: Long? = null,
    ): SavedGraphView {
        // Every chunk, finalize and cancel call carries this revision, so each save call makes its
        // own.
        val revision = "revision-${UUID.randomUUID()}"
        // Example: 600 positions give chunks of 250, 250 and 100, so chunkCount is 3, and an empty
        // list gives chunkCount 0 with no chunk calls.
        val chunks = positions.chunked(250)
        val begin = remote.mutation("graphViews:beginSave", JSONObject()
            .put("viewId", id).put("revision", revision).put("name", name.trim())
            .put("state", state).put("nodeCount", positions.size)
            .put("chunkCount", chunks.size))
        // This sits before the try, so a failing beginSave throws without any cancelSave.
        cleanupLater(id, begin)
        try {
            // chunkIndex is the position in chunks, and load requires these indices to run 0 to
            // chunkCount minus 1.
            chunks.forEachIndexed { index, chunk ->
                remote.mutation("graphViews:saveLayoutChunk", JSONObject()
                    .put("viewId", id).put("revision", revision).put("chunkIndex", index)
                    .put("positions", JSONArray(chunk.map(GraphViewPosition::toJson))))
            }
            val finalized = remote.mutation("graphViews:finalizeSave", JSONObject()
                .put("viewId", id).put("revision", revision))
            cleanupLater(id, finalized)
            // The server's name wins when present, and createdAt falls back to beginSave's value,
            // or 0 through optLong.
            return SavedGraphView(id, finalized.optString("name", name.trim()),
                state, revision, positions.size, chunks.size, createdAt
                    ?: begin.optLong("createdAt"), finalized.optLong("updatedAt"))
        } catch (failure: Exception) {
            // The server may report the revision as already active despite the failure.
            val cancelled = runCatching {
                remote.mutation("graphViews:cancelSave", JSONObject()
                    .put("viewId", id).put("revision", revision))
            }.onFailure { Log.w("AlrerixGraph", "Saved view cancel failed", it) }
                .getOrNull()
            // If cancelSave itself throws, only a warning is logged and the original failure is
            // rethrown.
            if (cancelled != null) {
                cleanupLater(id, cancelled)
                // An active outcome means the revision went live anyway, so it is returned as a
                // saved view instead of rethrowing.
                if (cancelled.optString("outcome") == "active") {
                    return SavedGraphView(id, cancelled.optString("name", name.trim()),
                        state, revision, positions.size, chunks.size, createdAt
                            ?: begin.optLong("createdAt"), cancelled.optLong("updatedAt"))
                }
            }
            throw failure
        }
    }

    fun load(view: SavedGraphView): LoadedGraphView {
        val chunkValues = mutableListOf<Pair<Int, JSONArray>>()
        var cursor: String? = null
        // Requests pages of 16 chunks, and the first request sends a JSON null cursor.
        do {
            val result = remote.query("graphViews:listLayoutChunks", JSONObject()
                .put("viewId", view.id).put("revision", view.revision)
                .put("paginationOpts", JSONObject().put("numItems", 16)
                    .put("cursor", cursor ?: JSONObject.NULL)))
                as? JSONObject ?: error("graphViews:listLayoutChunks returned no page")
            val page = result.optJSONArray("page") ?: JSONArray()
            repeat(page.length()) { index ->
                val item = page.getJSONObject(index)
                chunkValues.add(item.getInt("chunkIndex") to item.getJSONArray("positions"))
            }
            // A missing isDone counts as done, and an empty or repeated continueCursor throws
            // instead of looping forever.
            cursor = if (result.optBoolean("isDone", true)) null else {
                result.optString("continueCursor").takeIf {
                    it.isNotEmpty() && it != cursor
                } ?: error("graphViews:listLayoutChunks returned an invalid cursor")
            }
        } while (cursor != null)
        chunkValues.sortBy { it.first }
        val chunks = chunkValues.map { it.second }
        // Example: with chunkCount 3, sorted indices 0, 2, 2 fail even though there are three
        // chunks.
        check(chunks.size == view.chunkCount &&
            chunks.indices.all { chunkValues[it].first == it }) {
            "The saved graph layout is incomplete."
        }
        // associateBy keeps one entry per id, so duplicate ids lower the count and fail the node
        // count check below.
        val values = chunks.flatMap { chunk ->
            (0 until chunk.length()).map { chunk.getJSONObject(it) }
        }.associateBy { it.getString("id") }.values
        check(values.size == view.nodeCount) {
            "The saved graph layout node count does not match."
        }
        val ids = values.map { GraphViewFormat.phoneId(it.getString("id")) }
        // The ids, x and y arrays share the order of values, so index i in all three is the same
        // node.
        val positionsData = GraphPositions(ids,
            FloatArray(ids.size) { values.elementAt(it).getDouble("x").toFloat() },
            FloatArray(ids.size) { values.elementAt(it).getDouble("y").toFloat() })
        val stored = values.map {
            GraphViewPosition(it.getString("id"), it.getDouble("x"),
                it.getDouble("y"), it.optBoolean("pinned"))
        }
        // pinned holds phone ids, while stored keeps the raw ids with their pinned flags.
        return LoadedGraphView(view, positionsData,
            values.filter { it.optBoolean("pinned") }
                .map { GraphViewFormat.phoneId(it.getString("id")) }.toSet(), stored)
    }

    /**
     * Loads the stored layout, merges it with current, then writes a whole new revision. If load
     * fails, nothing is written.
     */
    fun update(view: SavedGraphView, state: JSONObject, current: List<GraphViewPosition>): SavedGraphView =
        save(view.id, view.name, state, GraphViewFormat.merge(current, load(view).stored),
            view.createdAt)

    fun rename(view: SavedGraphView, name: String): SavedGraphView {
        val trimmed = name.trim()
        return remote.mutation("graphViews:rename", JSONObject().put("viewId", view.id)
            .put("name", trimmed)).let {
            // Reply fields override the old ones, and a missing updatedAt keeps the previous
            // value.
            view.copy(name = it.optString("name", trimmed), updatedAt = it.optLong("updatedAt", view.updatedAt))
        }
    }

    fun remove(viewId: String) {
        val revisions = remote.mutation("graphViews:remove",
            JSONObject().put("viewId", viewId)).optJSONArray("cleanupRevisions")
            ?: JSONArray()
        // Each listed revision is cleaned on its own, so one failure does not stop the rest.
        repeat(revisions.length()) { index ->
            runCatching { cleanup(viewId, revisions.getString(index)) }
                .onFailure { Log.w("AlrerixGraph", "Saved view cleanup left for the server", it) }
        }
    }

    companion object {
        fun newId(): String = "graph-view-${UUID.randomUUID()}"
    }
}
