/*
 * Builds the Markdown for one graph node by looking it up by index in the scope, then listing
 * every relation that touches that index and finally the trimmed body. GraphContextWriter calls it
 * once per node for every export format.
 */
package com.alrerix.android.graph

// Renders one element of a graph context as Markdown: heading, kind, status, link,
// its relations and its body.
internal object GraphContextText {
    // `level` is the Markdown heading depth: 1 for a standalone file, 2 once the element is
    // nested inside a single-file document led by a level-1 title.
    fun element(
        scope: GraphContextScope,
        index: Int,
        body: String?,
        kindLabel: (GraphNode) -> String,
        relationLabel: (String) -> String,
        level: Int = 1,
    ): String {
        val node = scope.nodes[index]
        val lines = mutableListOf<String>()
        // Tag nodes get a leading "#" and a blank title falls back to "Alrerix", so a tag
        // titled "work" at level 2 renders as "## #work".
        lines += "${"#".repeat(level)} ${if (node.kind == GraphKind.Tag) "#" else ""}${node.title.ifBlank { "Alrerix" }}"
        lines += ""
        lines += "- ${kindLabel(node)}"
        node.status?.let { lines += "- $it" }
        GraphTopology.href(node)?.let { lines += "- $it" }
        // Relations match on either end by index, so each relation is listed from this node's side
        // no matter its direction.
        val touching = scope.relations.filter { it.a == index || it.b == index }
        if (touching.isNotEmpty()) {
            lines += ""
            lines += "${"#".repeat(level + 1)} ${relationLabel("title")}"
            lines += ""
            for (relation in touching) {
                val other = scope.nodes[if (relation.a == index) relation.b else relation.a]
                val type = relationLabel(GraphTopology.relation(relation, scope.nodes))
                lines += "- $type: ${if (other.kind == GraphKind.Tag) "#" else ""}${other.title}"
            }
        }
        if (!body.isNullOrBlank()) {
            lines += ""
            lines += body.trim()
        }
        return lines.joinToString("\n") + "\n"
    }
}
