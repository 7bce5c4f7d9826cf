/*
 * Imports one indexed sheet or all sheets of a table through guarded, then calls nextOcr; an
 * out-of-range index throws.
 */
package com.alrerix.android.documents

private suspend fun DocumentsViewModel.importTable(selected: Int?, table: DocSheet.Table, asTable: Boolean) {
    // A selected index imports just that sheet; otherwise all sheets are imported.
    val chosen = if (selected != null) listOf(table.sheets[selected]) else table.sheets
    guarded(table.doc, null) { importTableSheets(table, chosen, asTable) }
    nextOcr()
}
