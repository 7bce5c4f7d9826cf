/*
 * Holds graph nodes and links as plain lists grouped by kind: seven node kinds, plus tag links and
 * associations as edges. Inputs are built independently and combined with plus, which concatenates
 * list by list.
 */
package com.alrerix.android.graph

/**
 * The normalized node + link payload. Each source fills the subset it has;
 * [plus] merges two inputs into one.
 */
data class GraphInput(
    val notes: List<Note> = emptyList(),
    val tasks: List<Task> = emptyList(),
    val flows: List<Named> = emptyList(),
    val cards: List<Card> = emptyList(),
    val projects: List<Named> = emptyList(),
    val folders: List<Folder> = emptyList(),
    val tags: List<Tag> = emptyList(),
    val tagLinks: List<TagLink> = emptyList(),
    val associations: List<Association> = emptyList(),
) {
    /**
     * Sums only the seven node lists; tagLinks and associations are not counted. For example, 3
     * notes, 2 tags and 5 tagLinks give 5.
     */
    val nodeCount: Int
        get() = notes.size + tasks.size + flows.size + cards.size + projects.size +
            folders.size + tags.size

    /**
     * Each merged list keeps this input's items first, then local's. Nothing is deduplicated, so
     * the same id arriving from both inputs appears twice and is counted twice by nodeCount.
     */
    operator fun plus(local: GraphInput) = GraphInput(
        notes = notes + local.notes,
        tasks = tasks + local.tasks,
        flows = flows + local.flows,
        cards = cards + local.cards,
        projects = projects + local.projects,
        folders = folders + local.folders,
        tags = tags + local.tags,
        tagLinks = tagLinks + local.tagLinks,
        associations = associations + local.associations,
    )

    data class Note(
        val id: String,
        val title: String,
        val folderId: String? = null,
        val source: String? = null,
        val links: List<String> = emptyList(),
        val references: List<String> = emptyList(),
        val updatedAt: Long? = null,
        val textSize: Long? = null,
    )

    data class Task(
        val id: String,
        val title: String,
        val status: String? = null,
        val origin: String? = null,
        val leadId: String? = null,
        val projectId: String? = null,
    )

    data class Named(val id: String, val name: String)

    /**
     * Unlike the other parent references, flowId has no default, so every card must name a flow.
     */
    data class Card(
        val id: String,
        val title: String,
        val flowId: String,
        val stage: String? = null,
        val origin: String? = null,
        /** The stage's name in its flow, when the flow labels it. */
        val stageLabel: String? = null,
    )

    /**
     * available defaults to true, so a source that never sets it yields available folders.
     */
    data class Folder(
        val id: String,
        val name: String,
        val parentId: String? = null,
        val source: String? = null,
        val available: Boolean = true,
    )

    data class Tag(val id: String, val name: String, val color: String? = null)

    data class TagLink(val tagId: String, val entityType: String, val entityId: String)

    data class Association(
        val fromType: String,
        val fromId: String,
        val toType: String,
        val toId: String,
    )
}
