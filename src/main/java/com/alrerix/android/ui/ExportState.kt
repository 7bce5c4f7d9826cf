package com.alrerix.android.ui

/** Transient state of an export for one [ExportRequest]. */
data class ExportState(
    val request: ExportRequest,
    val busy: ExportFormat? = null,
    val saved: SavedExport? = null,
    val error: String? = null,
    val format: ExportFormat? = null,
)
