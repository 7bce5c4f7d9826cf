/*
 * Writes the chosen table sheets into the document as embedded Markdown, grouped under one table
 * embed id.
 */
package com.alrerix.android.documents

import java.util.UUID

private suspend fun DocumentsViewModel.importTableSheets(
    table: DocSheet.Table,
    chosen: List<TableSheet>,
    asTable: Boolean,
) {
    write(
        table.doc,
        sheetsMarkdown(chosen, asTable),
        embed = true,
        intoNote = table.intoNote,
        embedGroup = "table:" + UUID.randomUUID(),
        // Any truncated sheet among the chosen ones adds the cut notice.
        zoneType = cutNotice(chosen.any { it.truncated }),
    )
}
