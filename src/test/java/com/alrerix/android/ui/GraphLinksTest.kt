package com.alrerix.android.ui

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Graph links copied from a node (`alrerix://ref/v1/...`): the label is kept on one line
 * with brackets and backslashes escaped once, and only the id is percent-encoded.
 */
class GraphLinksTest {
    @Test
    fun labelIsEscapedAndKeptOnOneLine() {
        assertEquals(
            "[a\\\\b \\[x\\] c](alrerix://ref/v1/note/n1)",
            graphReferenceMarkdown("a\\b\r\n[x] c", "note", "n1"),
        )
    }

    @Test
    fun onlyTheIdIsEncoded() {
        assertEquals(
            "[Plan](alrerix://ref/v1/graph-source/a%20b%2Fc)",
            graphReferenceMarkdown("Plan", "graph-source", "a b/c"),
        )
    }
}
