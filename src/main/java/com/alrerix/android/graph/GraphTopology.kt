/*
 * Writes the graph as JSON or GraphML. Both exports first pass through `real`, which strips
 * synthetic nodes and every edge touching one. They then map each node to a type, an optional
 * resource kind and a reference link, and each edge to a relation name. Edges keep their indexes
 * into the full node list, so endpoints are always looked up in the unfiltered `nodes`. `json`
 * collects the streamed `writeJson` output into one string.
 */
package com.alrerix.android.graph

import android.util.JsonWriter

import java.io.StringWriter
import java.io.Writer
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Topology export — pure. It serializes nodes and edges only: synthetic nodes are a layout
 * concern and never leave the canvas. Node ids are exported via `GraphViewFormat.desktopId`.
 */
object GraphTopology {
    /**
     * Prefix for resource links; `href` appends the resource kind and the raw id passed through
     * encodeComponent.
     */
    private const val REF = "alrerix://ref/v1/"

    /** Exported node type — note/task/lead/tag/source. */
    fun nodeType(node: GraphNode): String = when (node.kind) {
        // Transcriptions export as plain notes and folders as sources, so six kinds collapse into
        // five types.
        GraphKind.Note, GraphKind.Transcription -> "note"
        GraphKind.Task -> "task"
        GraphKind.Card -> "lead"
        GraphKind.Tag -> "tag"
        GraphKind.Folder -> "source"
    }

    /**
     * Resource kind of a node. Only notes, transcriptions and folders have one; every other
     * kind has none.
     */
    fun resourceKind(node: GraphNode): String? = when (node.kind) {
        // The kind comes from the node's reference, so it can be null even for these three kinds,
        // and href is then null too.
        GraphKind.Note, GraphKind.Transcription, GraphKind.Folder -> node.reference
        else -> null
    }

    /** Reference link to a node's resource, or null when it has no resource kind. */
    fun href(node: GraphNode): String? =
        resourceKind(node)?.let { "$REF$it/${GraphViewFormat.encodeComponent(node.rawId)}" }

    /** Edge relation name, with `link.via` refined. */
    fun relation(edge: GraphEdge, nodes: List<GraphNode>): String = when (edge.kind) {
        GraphEdgeKind.Tag -> "tag"
        // An edge whose b node is a Folder becomes "hierarchy"; any other b, such as a Task, gives
        // "containment".
        GraphEdgeKind.Membership ->
            if (nodes[edge.b].kind == GraphKind.Folder) "hierarchy" else "containment"
        GraphEdgeKind.Link -> when (edge.via) {
            GraphLinkVia.Wikilink -> "wikilink"
            GraphLinkVia.Reference -> "internal-reference"
            GraphLinkVia.Entity -> "entity"
        }
    }

    /**
     * Drops synthetic nodes. An edge whose endpoint is synthetic is dropped with it, so every
     * exported edge references real, exported nodes.
     */
    private fun real(nodes: List<GraphNode>, edges: List<GraphEdge>): Pair<List<GraphNode>, List<GraphEdge>> {
        val realNodes = nodes.filter { !it.synthetic }
        // Edge endpoints are positions in the original list, so they are checked against `nodes`;
        // indexing `realNodes` would misalign once anything is filtered out.
        val realEdges = edges.filter { !nodes[it.a].synthetic && !nodes[it.b].synthetic }
        return realNodes to realEdges
    }

    /** UTC timestamp with millisecond precision. */
    fun isoTime(at: Instant): String =
        DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(at)

    /**
     * JSON export of the local graph-data snapshot.
     *
     * Streamed rather than concatenated. [members] supplies each node's member count and
     * [content] attaches an optional body.
     */
    fun writeJson(
        out: Writer,
        nodes: List<GraphNode>,
        edges: List<GraphEdge>,
        exportedAt: Instant = Instant.now(),
        members: (GraphNode) -> Int = { 0 },
        content: (GraphNode) -> String? = { null },
    ) {
        val (exportNodes, exportEdges) = real(nodes, edges)
        val json = JsonWriter(out)
        json.setIndent("  ")
        json.beginObject()
        json.name("schema").value("alrerix.graph.v1")
        json.name("exportedAt").value(isoTime(exportedAt))
        json.name("nodes").beginArray()
        for (node in exportNodes) {
            json.beginObject()
            // Node ids and edge endpoints both go through desktopId, so every edge's source and
            // target match exported node ids.
            json.name("id").value(GraphViewFormat.desktopId(node.id))
            json.name("title").value(node.title)
            json.name("nodeType").value(nodeType(node))
            json.name("resourceKind").value(resourceKind(node)) // null, not absent
            json.name("resourceHref").value(href(node))
            json.name("isAggregator").value(node.kind == GraphKind.Folder)
            json.name("memberCount").value(members(node))
            json.name("available").value(true)
            // Content is written only when the callback returns non-null; the key is omitted
            // rather than set to null, unlike resourceKind.
            content(node)?.let { json.name("content").value(it) }
            json.endObject()
        }
        json.endArray()
        json.name("edges").beginArray()
        for (edge in exportEdges) {
            json.beginObject()
            json.name("source").value(GraphViewFormat.desktopId(nodes[edge.a].id))
            json.name("target").value(GraphViewFormat.desktopId(nodes[edge.b].id))
            json.name("relation").value(relation(edge, nodes))
            json.endObject()
        }
        json.endArray()
        json.endObject()
        // The JsonWriter is flushed before the newline goes straight to `out`, so the newline
        // lands after the closing brace.
        json.flush()
        out.write("\n") // trailing newline
        out.flush()
    }

    /** Convenience over [writeJson] for a corpus small enough to hold in one string. */
    fun json(
        nodes: List<GraphNode>,
        edges: List<GraphEdge>,
        exportedAt: Instant = Instant.now(),
        members: (GraphNode) -> Int = { 0 },
    ): String = StringWriter().also { writeJson(it, nodes, edges, exportedAt, members) }.toString()

    /**
     * The ampersand is replaced first; replacing it later would also rewrite the entities just
     * produced, turning "<" into "&amp;lt;".
     */
    private fun xml(value: String): String =
        value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;").replace("'", "&apos;")

    /** GraphML export, from the same local snapshot. */
    fun graphml(nodes: List<GraphNode>, edges: List<GraphEdge>): String {
        val (exportNodes, exportEdges) = real(nodes, edges)
        val keys = """<key id="title" for="node" attr.name="title" attr.type="string"/>""" +
            """<key id="type" for="node" attr.name="type" attr.type="string"/>""" +
            """<key id="resourceHref" for="node" attr.name="resourceHref" attr.type="string"/>""" +
            """<key id="aggregator" for="node" attr.name="aggregator" attr.type="boolean"/>""" +
            """<key id="relation" for="edge" attr.name="relation" attr.type="string"/>"""
        // The type here is the resource kind when present and falls back to nodeType, unlike JSON,
        // which keeps the two apart; a missing href is written as an empty string.
        val nodeXml = exportNodes.joinToString("") { node ->
            """<node id="${xml(GraphViewFormat.desktopId(node.id))}">""" +
                """<data key="title">${xml(node.title)}</data>""" +
                """<data key="type">${xml(resourceKind(node) ?: nodeType(node))}</data>""" +
                """<data key="resourceHref">${xml(href(node).orEmpty())}</data>""" +
                """<data key="aggregator">${node.kind == GraphKind.Folder}</data></node>"""
        }
        // Edge ids are numbered after filtering, so they run e0, e1, … without gaps even when
        // synthetic edges were dropped.
        val edgeXml = exportEdges.mapIndexed { index, edge ->
            """<edge id="e$index" source="${xml(GraphViewFormat.desktopId(nodes[edge.a].id))}" """ +
                """target="${xml(GraphViewFormat.desktopId(nodes[edge.b].id))}">""" +
                """<data key="relation">${xml(relation(edge, nodes))}</data></edge>"""
        }.joinToString("")
        // The parts are joined without whitespace, so the whole document is a single line.
        return """<?xml version="1.0" encoding="UTF-8"?>""" +
            """<graphml xmlns="http://graphml.graphdrawing.org/xmlns">""" +
            keys + """<graph id="Alrerix" edgedefault="directed">""" +
            nodeXml + edgeXml + """</graph></graphml>"""
    }
}
