/*
 * Joins every upload's attachment HTML, separated by blank lines, into one body written under the
 * first document's target.
 */
package com.alrerix.android.documents

import org.json.JSONObject

suspend fun DocumentsViewModel.writeUploads(
    title: String,
    uploads: List<UploadedFile>,
    docs: List<IncomingDoc>,
    into: String?,
    delivery: String,
    sizes: JSONObject,
) = writeResult(
    ctx, title,
    uploads.joinToString("\n\n") { attachmentHtml(it) },
    target(docs.first()), into, delivery,
    sizes.takeIf { it.length() > 0 },
)
