/*
 * Writes the chosen table sheets into the document as embedded Markdown, grouped under one table
 * embed id.
 */
package com.alrerix.android.documents

import java.util.UUID

internal suspend fun DocumentsViewModel.importTableSheets(
    table: DocSheet.Table,
    chosen: List<TableSheet>,
    asTable: Boolean,
) {
    write(
        table.doc,
        sheetsMarkdown(chosen, asTable),
        closeViewerAfter = true,
        into = table.intoNote,
        delivery = "table:" + UUID.randomUUID(),
        // Any truncated sheet among the chosen ones adds the cut notice.
        extra = cutNotice(chosen.any { it.truncated }),
    )
}
