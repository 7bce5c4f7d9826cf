/*
 * Writes the target's markdown and inspection into the given destination, tagged with a fresh
 * random doc id.
 */
package com.alrerix.android.documents

import java.util.UUID

suspend fun DocumentsViewModel.writeToNotes(target: DocView, into: String) {
    write(
        target.doc, target.markdown, true, into,
        "doc:" + UUID.randomUUID(), target.inspection,
    )
}
