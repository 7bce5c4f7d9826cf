/*
 * Converts the graph screen's query, search text, camera and node positions to and from a
 * versioned JSON view state, and checks stored saved-view records. state writes the JSON from a
 * GraphQuery and camera, and normalize checks incoming JSON and rebuilds it in a canonical form.
 * query and camera read a normalized state back. Aggregator ids are converted between a prefixed
 * phone form and an encoded internal-ref form: desktopId is applied on the way out and phoneId on
 * the way in. Run JSON through normalize before query or camera, because those use getString,
 * getDouble and first, which throw on missing or unknown values.
 */
package com.alrerix.android.graph

import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

object GraphViewFormat {
    const val VERSION = 1

    const val MAX_NAME = 120

    const val MAX_VIEWS = 50

    const val CHUNK = 250

    private const val MAX_EXPANDED = 10_000

    private const val MAX_COORDINATE = 10_000_000.0

    /**
     * Together with INTERNAL this frames an aggregator id as INTERNAL + encode(REF + kind + "/" +
     * encode(rest)).
     */
    private const val REF = "alrerix://ref/v1/"

    private const val INTERNAL = "internal-ref:"

    /**
     * A linked map keeps insertion order, so prefix checks run in that order; keys are phone
     * prefixes and values are the kind segment used in REF ids.
     */
    private val aggregators =
        linkedMapOf(
            "folder:" to "folder",
            "project:" to "task-project",
            "flow:" to "flow",
        )

    /**
     * Stored "type" strings; normalize accepts only these values and query reverses the lookup
     * with first.
     */
    private val types =
        mapOf(
            GraphTypeFilter.All to "all",
            GraphTypeFilter.Notes to "note",
            GraphTypeFilter.Tasks to "task",
            GraphTypeFilter.Cards to "flow",
            GraphTypeFilter.Transcriptions to "transcription",
            GraphTypeFilter.Folders to "aggregator",
        )

    private val relations =
        mapOf(
            GraphRelationFilter.All to "all",
            GraphRelationFilter.Links to "explicit",
            GraphRelationFilter.Content to "membership",
        )

    /**
     * URLEncoder does form encoding, so a space becomes "+" and !'()~ are escaped; the
     * replacements give space as %20 and leave those five literal, e.g. "a b(1)" becomes
     * "a%20b(1)".
     */
    fun encodeComponent(value: String): String =
        URLEncoder.encode(value, "UTF-8")
            .replace("+", "%20")
            .replace("%21", "!")
            .replace("%27", "'")
            .replace("%28", "(")
            .replace("%29", ")")
            .replace("%7E", "~")

    /**
     * URLDecoder reads "+" as a space, so a literal plus is escaped first. Malformed escapes
     * throw, which phoneId catches.
     */
    private fun decodeComponent(value: String): String =
        URLDecoder.decode(value.replace("+", "%2B"), "UTF-8")

    /**
     * Ids without an aggregator prefix are returned unchanged. "folder:a/b" makes the inner part
     * "a%2Fb", and the whole REF string is then encoded again, so a slash in the id cannot add a
     * path segment.
     */
    fun desktopId(id: String): String {
        val aggregator = aggregators.entries.firstOrNull { id.startsWith(it.key) } ?: return id
        return INTERNAL + encodeComponent(REF + aggregator.value + "/" + encodeComponent(id.removePrefix(aggregator.key)))
    }

    /**
     * Reverses desktopId and returns the input unchanged on any mismatch or decode failure. After
     * the outer decode, the inner slash is still "%2F", so a valid ref splits into exactly [kind,
     * encodedRest].
     */
    fun phoneId(id: String): String {
        if (!id.startsWith(INTERNAL)) return id
        val decoded = runCatching { decodeComponent(id.removePrefix(INTERNAL)) }.getOrNull() ?: return id
        if (!decoded.startsWith(REF)) return id
        val parts = decoded.removePrefix(REF).split('/')
        if (parts.size != 2) return id
        val aggregator = aggregators.entries.firstOrNull { it.value == parts[0] } ?: return id
        return aggregator.key + runCatching { decodeComponent(parts[1]) }.getOrElse { parts[1] }
    }

    fun isAggregator(id: String): Boolean = aggregators.keys.any(id::startsWith)

    /**
     * Accepts only Number values; NaN and infinities fail isFinite.
     */
    private fun finite(value: Any?): Boolean =
        value is Number && abs(value.toDouble()).let { it.isFinite() && it <= Double.MAX_VALUE }

    private fun coordinate(value: Any?): Boolean =
        finite(value) && abs((value as Number).toDouble()) <= MAX_COORDINATE

    /**
     * Returns null instead of throwing on any bad field. A missing relationFilter means "all" and
     * missing expandedAggregatorIds means empty, but tagId must be present, either as a string or
     * as JSONObject.NULL.
     */
    fun normalize(value: Any?): JSONObject? {
        val input = value as? JSONObject ?: return null
        val config = input.optJSONObject("config") ?: return null
        val camera = input.optJSONObject("camera") ?: return null
        val source = input.opt("source") as? String ?: return null
        val type = input.opt("type") as? String ?: return null
        val relation =
            if (input.has("relationFilter")) input.opt("relationFilter") as? String ?: return null else "all"
        val expandedSource = if (input.has("expandedAggregatorIds")) input.optJSONArray("expandedAggregatorIds") ?: return null else JSONArray()
        val tagId = input.opt("tagId")
        val expanded = List(expandedSource.length(), expandedSource::opt)
        // Expanded ids must be non-empty strings of at most 512 chars, with at most MAX_EXPANDED
        // entries.
        if (input.opt("version") != VERSION || !GraphSources.valid(source) ||
            input.opt("query") !is String || type !in types.values || (tagId != JSONObject.NULL && tagId !is String) || !input.has("tagId") ||
            relation !in relations.values || expanded.size > MAX_EXPANDED ||
            expanded.any { it !is String || it.isEmpty() || it.length > 512 }
        ) {
            return null
        }
        // optString yields "" when sizeMode is absent, which fails the set check. The zoom range
        // matches the clamp in state.
        val sizeMode = config.optString("sizeMode")
        if (sizeMode !in setOf("text", "degree") ||
            listOf("showType", "showTags", "showDegree", "linkSharedTags", "detectWikilinks").any { config.opt(it) !is Boolean } ||
            !coordinate(camera.opt("centerX")) || !coordinate(camera.opt("centerY")) || !finite(camera.opt("zoom")) ||
            camera.getDouble("zoom") < 0.05 || camera.getDouble("zoom") > 8.0
        ) {
            return null
        }
        // Duplicates are dropped and ids are sorted so that equal views serialize identically.
        // Camera values are copied as given, without rounding.
        val sortedExpanded = expanded.map { it as String }.distinct().sortedWith(::compareIds)
        return JSONObject()
            .put("version", VERSION)
            .put("source", source)
            .put("query", input.getString("query"))
            .put("type", type)
            .put("tagId", tagId)
            .put("relationFilter", relation)
            .put("expandedAggregatorIds", JSONArray(sortedExpanded))
            .put("config", GraphConfig.fromJson(config).toJson())
            .put(
                "camera",
                JSONObject()
                    .put("centerX", camera.get("centerX"))
                    .put("centerY", camera.get("centerY"))
                    .put("zoom", camera.get("zoom")),
            )
    }

    /**
     * Plain String.compareTo, which is the same UTF-16 order that sorted() uses in state.
     */
    internal fun compareIds(
        a: String,
        b: String,
    ): Int = a.compareTo(b)

    /**
     * Search text is cut to 500 chars, and "tag:x" is stored as "x" or as JSONObject.NULL. Only
     * aggregator ids are kept, in desktop form. Zoom is clamped so that normalize accepts the
     * result.
     */
    fun state(
        query: GraphQuery,
        search: String,
        camera: GraphCamera,
    ): JSONObject =
        JSONObject()
            .put("version", VERSION)
            .put("source", query.source)
            .put("query", search.take(500))
            .put("type", types.getValue(query.type))
            .put("tagId", query.tag?.removePrefix("tag:") ?: JSONObject.NULL)
            .put("relationFilter", relations.getValue(query.relation))
            .put("expandedAggregatorIds", JSONArray(query.expanded.filter(::isAggregator).map(::desktopId).distinct().sorted()))
            .put("config", query.config.toJson())
            .put(
                "camera",
                JSONObject()
                    .put("centerX", camera.centerX)
                    .put("centerY", camera.centerY)
                    .put("zoom", camera.zoom.coerceIn(0.05, 8.0)),
            )

    /**
     * Keeps the other fields of current, clears pinned, adds the "tag:" prefix back and converts
     * expanded ids to phone form. A JSONObject.NULL tagId gives a null tag.
     */
    fun query(
        state: JSONObject,
        current: GraphQuery,
    ): GraphQuery {
        val expanded = state.optJSONArray("expandedAggregatorIds") ?: JSONArray()
        return current.copy(
            type = types.entries.first { it.value == state.getString("type") }.key,
            relation = relations.entries.first { it.value == state.optString("relationFilter", "all") }.key,
            tag = (state.opt("tagId") as? String)?.let { "tag:$it" },
            isolate = null,
            source = state.getString("source"),
            expanded = List(expanded.length()) { phoneId(expanded.getString(it)) }.toSet(),
            config = GraphConfig.fromJson(state.optJSONObject("config"), current.config),
        )
    }

    /**
     * Throws JSONException if a field is missing, so pass a normalized state.
     */
    fun camera(state: JSONObject): GraphCamera {
        val camera = state.getJSONObject("camera")
        return GraphCamera(camera.getDouble("centerX"), camera.getDouble("centerY"), camera.getDouble("zoom"))
    }

    /**
     * Rounds to three decimals, e.g. 1.23456f gives 1.235.
     */
    private fun round(value: Float): Double = (value * 1000.0).roundToLong() / 1000.0

    /**
     * Drops "unplaced:" ids and non-finite points, converts ids to desktop form, rounds, and drops
     * points beyond MAX_COORDINATE. associateBy keeps the last entry for a repeated id. The pinned
     * lookup uses the phone id. The x and y arrays must be at least as long as ids.
     */
    fun positions(
        positions: GraphPositions,
        pinned: Set<String>,
    ): List<GraphViewPosition> =
        positions.ids.indices
            .filter { index ->
                val id = positions.ids[index]
                !id.startsWith("unplaced:") && abs(positions.x[index].toDouble()).isFinite() && abs(positions.y[index].toDouble()).isFinite()
            }.map { index ->
                GraphViewPosition(desktopId(positions.ids[index]), round(positions.x[index]), round(positions.y[index]), positions.ids[index] in pinned)
            }.filter { abs(it.x) <= MAX_COORDINATE && abs(it.y) <= MAX_COORDINATE }
            .associateBy(GraphViewPosition::id)
            .values
            .sortedBy(GraphViewPosition::id)

    /**
     * An entry in current replaces a stored entry with the same id, and stored entries with no
     * match in current are kept. The result is sorted by id.
     */
    fun merge(
        current: List<GraphViewPosition>,
        stored: List<GraphViewPosition>,
    ): List<GraphViewPosition> {
        val currentIds = current.mapTo(HashSet(), GraphViewPosition::id)
        return (current + stored.filterNot { it.id in currentIds }).sortedBy(GraphViewPosition::id)
    }

    /**
     * Returns null if the state fails normalize, the trimmed name is empty, id or revision is
     * empty, a count is negative, or a timestamp is not a finite number.
     */
    fun summary(value: Any?): SavedGraphView? {
        val input = value as? JSONObject ?: return null
        val state = normalize(input.opt("state")) ?: return null
        val name = (input.opt("name") as? String)?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val id = (input.opt("id") as? String)?.takeIf { it.isNotEmpty() } ?: return null
        val remoteRevision = (input.opt("revision") as? String)?.takeIf { it.isNotEmpty() } ?: return null
        val nodeCount = (input.opt("nodeCount") as? Number)?.toLong()?.takeIf { it >= 0 } ?: return null
        val chunkCount = (input.opt("chunkCount") as? Number)?.toLong()?.takeIf { it >= 0 } ?: return null
        if (!finite(input.opt("createdAt")) || !finite(input.opt("updatedAt"))) return null
        return SavedGraphView(id, name, state, remoteRevision, nodeCount.toInt(), chunkCount.toInt(), input.getLong("createdAt"), input.getLong("updatedAt"))
    }
}
