/*
 * Pulls notes, tasks, flows with their cards, projects, folders, tags, tag links and relations
 * from GraphRemote queries and assembles them into one GraphInput. Paginated queries go through
 * pages, single-list queries go through array, and the flows query is handled inline because it
 * joins stage labels onto cards. Each query's rows and error travel together in a Layer, and load
 * decides only afterwards whether to report failures. When any layer failed, total makes a
 * separate count pass to estimate how many nodes exist, and graphFailure classifies the first
 * error.
 */
package com.alrerix.android.graph

import android.util.Log
import com.alrerix.android.flows.flowStageLabel
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// Loads every graph layer in one pass. Each layer keeps its own failure so one bad
// layer cannot blank the whole graph, and the result reports which layers failed
// and, when it can be counted, how many nodes exist beyond those loaded.
class GraphRepository(private val remote: GraphRemote, private val pageSize: Int = 256) {
    fun load(): GraphLoad {
        // Only the notes query is filtered by this source argument.
        val source = JSONObject().put("source", "all")
        val notes = pages("graphProjection:listNotes", source, GraphRows::note)
        val tasks = pages("graphProjection:listTasks", parse = GraphRows::task)
        // The flows layer is a one-element list holding the flows and their cards as a pair, so a
        // single Layer carries both; on failure it is empty and both lists below become empty.
        val cards: Layer<Pair<List<GraphInput.Named>, List<GraphInput.Card>>> = try {
            val page = remote.query("graphProjection:listFlows", JSONObject()) as? JSONObject
                ?: error("graphProjection:listFlows returned nothing")
            // (flow id, stage id) -> readable stage label
            val labels = page.optJSONArray("flows").objects().flatMap { flow ->
                flow.optJSONArray("stages").objects().map {
                    (flow.optString("id") to it.optString("id")) to flowStageLabel(it.optString("id"), it.optString("name"))
                }
            }.toMap()
            // A card whose (flowId, stage) pair has no label, or only a blank one, gets a null
            // stageLabel.
            val flowCards = page.optJSONArray("cards").objects().mapNotNull(GraphRows::card).map { item ->
                item.copy(stageLabel = labels[item.flowId to item.stage]?.takeIf(String::isNotBlank))
            }
            Layer(listOf(page.optJSONArray("flows").objects().mapNotNull(GraphRows::named) to flowCards), null)
        } catch (e: Exception) {
            Layer(emptyList(), e)
        }
        val projects = array("graphProjection:listTaskProjects", GraphRows::named)
        val folders = array("folders:list", GraphRows::folder)
        val tags = array("graphProjection:listTagProjection", GraphRows::tag)
        val tagLinks = pages("graphProjection:listTagLinksPage", parse = GraphRows::tagLink)
        val relations = array("entityLinks:listAllLinks", GraphRows::association)
        val input = GraphInput(
            notes = notes.rows,
            tasks = tasks.rows,
            flows = cards.rows.firstOrNull()?.first.orEmpty(),
            cards = cards.rows.firstOrNull()?.second.orEmpty(),
            projects = projects.rows,
            folders = folders.rows,
            tags = tags.rows,
            tagLinks = tagLinks.rows,
            associations = relations.rows,
        )
        // Tag links report under GraphLayer.Tags, so a tag failure and a tag-link failure collapse
        // into one entry after distinct() below.
        val failed = listOf(
            GraphLayer.Notes to notes.error,
            GraphLayer.Tasks to tasks.error,
            GraphLayer.Cards to cards.error,
            GraphLayer.Projects to projects.error,
            GraphLayer.Folders to folders.error,
            GraphLayer.Tags to tags.error,
            GraphLayer.Tags to tagLinks.error,
            GraphLayer.Relations to relations.error,
        ).mapNotNull { (layer, error) -> error?.let { layer to it } }
        // When nothing failed, no count queries are made at all.
        if (failed.isEmpty()) {
            return GraphLoad(input)
        }
        failed.forEach { (layer, error) ->
            Log.w("AlrerixGraph", "Graph layer $layer failed", error)
        }
        // Any exception while counting just drops the estimate. Flows, projects and folders are
        // added from loaded rows because total does not count those domains.
        val available = runCatching {
            total() + input.flows.size + input.projects.size + input.folders.size
        }.getOrNull()
        // The estimate is passed only when it exceeds input.nodeCount: 900 counted against 700
        // loaded passes 900, while 700 passes null. The failure kind comes from the first failed
        // layer in the listed order.
        return GraphLoad(
            input,
            failed.map { it.first }.distinct(),
            available?.takeIf { it > input.nodeCount },
            graphFailure(failed.first().second),
        )
    }

    @Throws(JSONException::class)
    private fun total(): Int {
        // Walks the four domains one after another and pages each with 512 items per request.
        var total = 0
        for (domain in listOf("notes", "tasks", "leads", "tags")) {
            var cursor: String? = null
            do {
                val page = remote.query(
                    "graphProjection:sourceCountPage",
                    JSONObject()
                        .put("domain", domain)
                        .put("paginationOpts", JSONObject().put("numItems", 512).put("cursor", cursor ?: JSONObject.NULL)),
                ) as JSONObject
                val counts = page.getJSONObject("counts")
                // Each page's counts object is summed over five keys, whichever domain was
                // queried, and a missing key counts as zero.
                total += listOf("notes", "transcriptions", "tasks", "leads", "tags").sumOf { counts.optInt(it) }
                if (page.optBoolean("isDone", true)) {
                    break
                }
                // An empty or repeated cursor ends this domain quietly instead of throwing, unlike
                // pages.
                cursor = page.optString("continueCursor").takeIf { it.isNotEmpty() && it != cursor }
            } while (cursor != null)
        }
        return total
    }

    // Rows read before a failure are kept alongside the error.
    private fun <T> pages(path: String, args: JSONObject = JSONObject(), parse: (JSONObject) -> T?): Layer<T> {
        val rows = ArrayList<T>()
        return try {
            var cursor: String? = null
            do {
                // args is re-parsed for every request, so adding paginationOpts never changes the
                // caller's object.
                val page = remote.query(
                    path,
                    JSONObject(args.toString())
                        .put("paginationOpts", JSONObject().put("numItems", pageSize).put("cursor", cursor ?: JSONObject.NULL)),
                ) as? JSONObject ?: error("$path returned no page")
                // Entries that are not objects, or that parse maps to null, are skipped.
                page.optJSONArray("page").objects().mapNotNullTo(rows, parse)
                // A missing isDone reads as true, so a page without it ends the walk.
                if (page.optBoolean("isDone", true)) {
                    cursor = null
                } else {
                    // An empty cursor, or one equal to the previous cursor, throws to stop an
                    // endless loop. Rows already gathered still come back with the error.
                    cursor = page.optString("continueCursor").takeIf { it.isNotEmpty() && it != cursor }
                        ?: error("$path returned an invalid cursor")
                }
            } while (cursor != null)
            Layer(rows, null)
        } catch (e: Exception) {
            Layer(rows, e)
        }
    }

    /**
     * Any failure, including a result that is not an array, yields an empty list together with the
     * error.
     */
    private fun <T> array(path: String, parse: (JSONObject) -> T?): Layer<T> = try {
        Layer((remote.query(path, JSONObject()) as? JSONArray ?: error("$path returned no list")).objects().mapNotNull(parse), null)
    } catch (e: Exception) {
        Layer(emptyList(), e)
    }

    private class Layer<T>(val rows: List<T>, val error: Throwable?)
}
