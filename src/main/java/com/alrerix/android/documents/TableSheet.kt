package com.alrerix.android.documents

/** One sheet of a spreadsheet, cells row by row. Cell i of a row is column i. */
data class TableSheet(val name: String, val rows: List<List<String>>, val truncated: Boolean = false)
