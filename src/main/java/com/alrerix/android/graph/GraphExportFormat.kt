/*
 * Lists four export targets, a raster image, a document and two data formats, each fixed to one
 * extension and one MIME string.
 */
package com.alrerix.android.graph

/** Export formats with their file extension and MIME type. */
enum class GraphExportFormat(val extension: String, val mime: String) {
    PNG("png", "image/png"),
    PDF("pdf", "application/pdf"),
    JSON("json", "application/json"),
    GRAPHML("graphml", "application/graphml+xml"),
}
