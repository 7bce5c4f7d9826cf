/*
 * Turns a GraphInput snapshot into a GraphData of nodes plus edges that refer to nodes by list
 * position. build first collects the known ids of each kind and groups tag links by entity, then
 * creates nodes in a fixed kind order: folders, projects, flows, notes, tasks, cards, tags.
 * Because nodeMap is a linked map, a later row with the same graph id replaces the node but keeps
 * the earlier slot. Edges are added only after every node exists, since each edge is resolved
 * through the final id-to-position index.
 */
package com.alrerix.android.graph

import java.text.Normalizer
import java.util.Locale

/** Pure, side-effect-free builder of the global graph. */
object GraphBuilder {
    private val transcriptionSources = setOf("transcription", "dictation", "live")
    private val reference =
        Regex("^alrerix://ref/v1/(note|folder|task-project|flow)/([^/?#]+)$")

    /**
     * A null source is not in the set, so it gives false.
     */
    fun isTranscription(source: String?): Boolean = source in transcriptionSources

    /**
     * Notes keep their raw id with no prefix, and every other type gets a prefix. "task-project"
     * maps to "project:", so ("task-project", "7") becomes "project:7". An unlisted type uses its
     * own name as the prefix.
     */
    fun graphId(type: String, raw: String): String = when (type) {
        "note" -> raw
        "folder" -> "folder:$raw"
        "task" -> "task:$raw"
        "task-project" -> "project:$raw"
        "flow" -> "flow:$raw"
        "lead" -> "lead:$raw"
        "tag" -> "tag:$raw"
        else -> "$type:$raw"
    }

    /** NFC-normalized, trimmed, locale-independent lowercase key for title lookups. */
    fun titleKey(value: String): String = Normalizer.normalize(value, Normalizer.Form.NFC)
        .trim()
        .lowercase(Locale.ROOT)

    /**
     * Pure function of its input: the same input yields the same node order and edge list.
     */
    fun build(input: GraphInput): GraphData {
        val nodeMap = linkedMapOf<String, GraphNode>()
        val folderIds = input.folders.mapTo(mutableSetOf()) { it.id }
        val projectIds = input.projects.mapTo(mutableSetOf()) { it.id }
        val flowIds = input.flows.mapTo(mutableSetOf()) { it.id }
        val tagIds = input.tags.mapTo(mutableSetOf()) { it.id }

        val tagsByEntity = mutableMapOf<String, MutableList<String>>()
        // Links to tags that are not in input.tags are skipped. The same tag can still be listed
        // twice for one entity, which is why tagsFor applies distinct.
        input.tagLinks.forEach { link ->
            if (link.tagId in tagIds) {
                tagsByEntity
                    .getOrPut(graphId(link.entityType, link.entityId)) { mutableListOf() }
                    .add(graphId("tag", link.tagId))
            }
        }
        fun tagsFor(id: String): List<String> = tagsByEntity[id]?.distinct() ?: emptyList()

        input.folders.forEach { folder ->
            val id = graphId("folder", folder.id)
            nodeMap[id] = GraphNode(
                id = id,
                rawId = folder.id,
                kind = GraphKind.Folder,
                title = folder.name,
                parent = folder.parentId
                    ?.takeIf { it in folderIds && it != folder.id }
                    ?.let { graphId("folder", it) },
                source = folder.source,
                status = if (folder.available) null else UNAVAILABLE,
                reference = if (GraphSources.isVault(folder.source)) null else "folder",
            )
        }
        input.projects.forEach { project ->
            val id = graphId("task-project", project.id)
            nodeMap[id] = GraphNode(
                id = id, rawId = project.id, kind = GraphKind.Folder, title = project.name, reference = "task-project",
            )
        }
        input.flows.forEach { flow ->
            val id = graphId("flow", flow.id)
            nodeMap[id] = GraphNode(
                id = id, rawId = flow.id, kind = GraphKind.Folder, title = flow.name, reference = "flow",
            )
        }
        input.notes.forEach { note ->
            val id = graphId("note", note.id)
            nodeMap[id] = GraphNode(
                id = id,
                rawId = note.id,
                kind = if (isTranscription(note.source)) GraphKind.Transcription else GraphKind.Note,
                title = note.title,
                parent = note.folderId?.takeIf { it in folderIds }?.let { graphId("folder", it) },
                source = note.source,
                updatedAt = note.updatedAt,
                reference = if (GraphSources.isVault(note.source)) null else "note",
                tags = tagsFor(id),
                textSize = note.textSize,
            )
        }
        input.tasks.forEach { task ->
            val id = graphId("task", task.id)
            nodeMap[id] = GraphNode(
                id = id,
                rawId = task.id,
                kind = GraphKind.Task,
                title = task.title,
                parent = task.projectId?.takeIf { it in projectIds }?.let { graphId("task-project", it) },
                source = task.origin,
                status = task.status,
                tags = tagsFor(id),
            )
        }
        input.cards.forEach { card ->
            val id = graphId("lead", card.id)
            nodeMap[id] = GraphNode(
                id = id,
                rawId = card.id,
                kind = GraphKind.Card,
                title = card.title,
                parent = card.flowId?.takeIf { it in flowIds }?.let { graphId("flow", it) },
                source = card.origin,
                status = card.stageLabel ?: card.stage,
                tags = tagsFor(id),
            )
        }
        input.tags.forEach { tag ->
            val id = graphId("tag", tag.id)
            nodeMap[id] = GraphNode(id = id, rawId = tag.id, kind = GraphKind.Tag, title = tag.name, color = tag.color)
        }

        // Edges are kept only when BOTH ends resolve in the node map.
        val nodes = nodeMap.values.toList()
        // Maps each graph id to its position in nodes. GraphEdge stores these positions, so nodes
        // must not be reordered after this point.
        val index = nodes.withIndex().associate { (i, node) -> node.id to i }
        val edges = mutableListOf<GraphEdge>()
        val edgeKeys = mutableSetOf<String>()
        // Drops the edge if either end is null, unresolved, or the same node. The dedupe key
        // orders the two positions, so 3→5 and 5→3 both give "3:5:Link". The first call's
        // direction and via are the ones kept. The same pair can still carry one edge per kind.
        fun addEdge(from: String?, to: String?, kind: GraphEdgeKind, via: GraphLinkVia = GraphLinkVia.Entity) {
            val a = from?.let { index[it] } ?: return
            val b = to?.let { index[it] } ?: return
            if (a == b) return
            val key = "${minOf(a, b)}:${maxOf(a, b)}:${kind.name}"
            if (edgeKeys.add(key)) edges.add(GraphEdge(a, b, kind, via))
        }

        val noteIdByTitle = mutableMapOf<String, String>()
        input.notes.forEach { note ->
            val key = titleKey(note.title)
            // When titles collide, the first note with that key wins. Blank titles are never
            // indexed.
            if (key.isNotEmpty()) noteIdByTitle.putIfAbsent(key, note.id)
        }
        input.notes.forEach { note ->
            note.links.forEach { addEdge(note.id, noteIdByTitle[titleKey(it)], GraphEdgeKind.Link, GraphLinkVia.Wikilink) }
            note.references.forEach { ref ->
                reference.matchEntire(ref)?.let { m ->
                    addEdge(note.id, graphId(m.groupValues[1], m.groupValues[2]), GraphEdgeKind.Link, GraphLinkVia.Reference)
                }
            }
        }
        input.associations.forEach { assoc ->
            addEdge(graphId(assoc.fromType, assoc.fromId), graphId(assoc.toType, assoc.toId), GraphEdgeKind.Link)
        }
        input.tasks.forEach { task ->
            task.leadId?.let { addEdge(graphId("task", task.id), graphId("lead", it), GraphEdgeKind.Link) }
        }
        // Links whose entity or tag has no node resolve to nothing and add no edge.
        input.tagLinks.forEach { link -> addEdge(graphId(link.entityType, link.entityId), graphId("tag", link.tagId), GraphEdgeKind.Tag) }
        // Each membership edge runs from parent to child. A parent id is set only when the parent
        // was known, but addEdge still checks it.
        nodes.forEach { node -> node.parent?.let { addEdge(it, node.id, GraphEdgeKind.Membership) } }

        return GraphData(nodes, edges)
    }

    const val UNAVAILABLE = "unavailable"
}
