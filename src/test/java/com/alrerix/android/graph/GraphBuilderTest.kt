package com.alrerix.android.graph

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Building the graph of notes, tasks and boards, and searching it. */
class GraphBuilderTest {
    private val input = GraphInput(
        folders = listOf(GraphInput.Folder("f1", "Work")),
        notes = listOf(
            GraphInput.Note("n1", "Plan", folderId = "f1", links = listOf("café menu"), references = listOf("alrerix://ref/v1/note/n3")),
            GraphInput.Note("n2", "Café Menu"),
            GraphInput.Note("n3", "Budget", folderId = "missing"),
        ),
        flows = listOf(GraphInput.Named("fl1", "Sales")),
        cards = listOf(GraphInput.Card("c1", "Acme", "fl1", stage = "s1", stageLabel = "Won")),
        tasks = listOf(GraphInput.Task("t1", "Call Acme", leadId = "c1")),
        tags = listOf(GraphInput.Tag("g1", "urgent")),
        tagLinks = listOf(
            GraphInput.TagLink("g1", "note", "n1"),
            GraphInput.TagLink("gone", "note", "n2"),
        ),
    )

    private fun GraphData.linked(a: String, b: String, kind: GraphEdgeKind): Boolean {
        val ia = nodes.indexOfFirst { it.id == a }
        val ib = nodes.indexOfFirst { it.id == b }
        return edges.any { it.kind == kind && setOf(it.a, it.b) == setOf(ia, ib) }
    }

    @Test
    fun buildsNodesAndEveryKindOfEdge() {
        val data = GraphBuilder.build(input)

        // Membership only under a known parent; an unknown folder leaves the note at the root.
        assertTrue(data.linked("folder:f1", "n1", GraphEdgeKind.Membership))
        assertNull(data.node("n3")!!.parent)
        // A wikilink finds its note by title, ignoring case; an app reference link finds its target.
        assertTrue(data.linked("n1", "n2", GraphEdgeKind.Link))
        assertTrue(data.linked("n1", "n3", GraphEdgeKind.Link))
        // A task on a card links to the card, and the card sits in its flow with its stage's name.
        assertTrue(data.linked("task:t1", "lead:c1", GraphEdgeKind.Link))
        assertTrue(data.linked("flow:fl1", "lead:c1", GraphEdgeKind.Membership))
        assertEquals("Won", data.node("lead:c1")!!.status)
        // Tag links reach only tags that exist.
        assertTrue(data.linked("n1", "tag:g1", GraphEdgeKind.Tag))
        assertEquals(listOf("tag:g1"), data.node("n1")!!.tags)
        assertTrue(data.node("n2")!!.tags.isEmpty())
    }

    @Test
    fun buildingTwiceGivesTheSameGraphWithoutDuplicateEdges() {
        val doubled = input.copy(associations = listOf(GraphInput.Association("note", "n2", "note", "n1")))
        val first = GraphBuilder.build(doubled)
        val second = GraphBuilder.build(doubled)
        assertEquals(first.nodes.map { it.id }, second.nodes.map { it.id })
        assertEquals(first.edges, second.edges)
        // n1→n2 by wikilink and n2→n1 by association are one Link edge.
        assertEquals(1, first.edges.count { it.kind == GraphEdgeKind.Link && setOf(first.nodes[it.a].id, first.nodes[it.b].id) == setOf("n1", "n2") })
    }

    @Test
    fun searchFoldsAccentsAndRanksPrefixesFirst() {
        val data = GraphBuilder.build(input)
        val result = GraphSearch.search(data, "#CAFE", limit = 5)
        assertEquals(setOf("n2"), result.ids)
        assertEquals(2, GraphSearch.count(data, "ac"))
        // "Acme" starts with the query, "Call Acme" only contains it.
        assertEquals(listOf("lead:c1", "task:t1"), GraphSearch.find(data, "acme").map { it.id })
        assertEquals(0, GraphSearch.count(data, "  "))
        assertFalse(GraphSearch.search(data, "zzz").ids.isNotEmpty())
    }
}
