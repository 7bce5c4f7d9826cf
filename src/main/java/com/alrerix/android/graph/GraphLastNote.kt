/*
 * Prefers recently opened ids in list order, then falls back to any note or transcription with an
 * update time.
 */
package com.alrerix.android.graph

/**
 * Last note target: the first opened id that resolves to a note or transcription, else
 * the most recently updated note/transcription, else null.
 */
object GraphLastNote {
    fun pick(data: GraphData, opened: List<String>): com.alrerix.android.graph.GraphNode? {
        for (id in opened) {
            data.node(id)?.takeIf { it.kind == GraphKind.Note || it.kind == GraphKind.Transcription }?.let { return it }
        }
        // Nodes without `updatedAt` are filtered out first, so the `!!` cannot throw.
        return data.nodes.asSequence()
            .filter { it.kind == GraphKind.Note || it.kind == GraphKind.Transcription }
            .filter { it.updatedAt != null }
            .maxByOrNull { it.updatedAt!! }
    }
}
