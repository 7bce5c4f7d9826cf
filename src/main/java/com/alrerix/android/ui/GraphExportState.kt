/*
 * Immutable snapshot of graph export UI state; every field is optional and defaults to null.
 */
package com.alrerix.android.ui

import com.alrerix.android.graph.GraphExportFormat

data class GraphExportState(
    val busy: GraphExportFormat? = null,
    val saved: SavedExport? = null,
    val error: String? = null,
    val format: GraphExportFormat? = null,
)
