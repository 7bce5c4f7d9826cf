/*
 * Lists the ways a graph context can be exported: FILES writes one Markdown file per element plus
 * a topology file into a folder, and every other entry is a single document with its own
 * extension and MIME string.
 */
package com.alrerix.android.graph

/** Context export formats with their file extension and MIME type. */
enum class GraphContextFormat(val extension: String, val mime: String) {
    FILES("md", "text/markdown"),
    MD("md", "text/markdown"),
    TXT("txt", "text/plain"),
    DOCX("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    PDF("pdf", "application/pdf"),
    JSON("json", "application/json"),
    GRAPHML("graphml", "application/graphml+xml"),
}
