/*
 * Turns the current graph view into export bytes and writes them to Downloads. JSON and GraphML
 * encode nodes and edges as text. PNG and PDF first render a bitmap from positions and colors.
 * Encoding runs on the caller's dispatcher; only the write moves to IO.
 */
package com.alrerix.android.graph

import com.alrerix.android.flows.tr
import com.alrerix.android.ui.ExportPayload
import com.alrerix.android.ui.SavedExport
import com.alrerix.android.ui.saveToDownloads
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Encodes the graph in the chosen format, then saves it to Downloads on the IO dispatcher,
 * returning what was saved.
 */
internal suspend fun GraphViewModel.exportSaved(
    format: GraphExportFormat,
    view: GraphView,
    members: (GraphNode) -> Int,
    positions: GraphPositions,
    colors: GraphExportColors,
): SavedExport {
    val title = tr("Grafo", "Graph")
    val bytes =
        when (format) {
            // Only JSON uses the members function; GraphML gets nodes and edges alone.
            GraphExportFormat.JSON -> GraphTopology.json(view.nodes, view.edges, members = members).toByteArray()
            GraphExportFormat.GRAPHML -> GraphTopology.graphml(view.nodes, view.edges).toByteArray()
            GraphExportFormat.PNG -> {
                val bitmap = GraphImage.render(view, positions, colors)
                val png = GraphImage.png(bitmap)
                // The bitmap is recycled once encoded, so it must not be used after this point.
                bitmap.recycle()
                png
            }
            GraphExportFormat.PDF -> {
                val bitmap = GraphImage.render(view, positions, colors)
                val pdf = GraphImage.pdf(title, bitmap)
                bitmap.recycle()
                pdf
            }
        }
    return withContext(Dispatchers.IO) {
        // The same translated title given to the PDF is passed to saveToDownloads.
        saveToDownloads(ctx, title, ExportPayload(bytes, format.extension, format.mime))
    }
}
