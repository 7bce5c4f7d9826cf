/*
 * Builds the recognition job for a local file, deriving its request ID from an identity key of
 * owner, file key, name, MIME, pages and force.
 */
package com.alrerix.android.documents

import java.io.File

internal suspend fun DocumentsViewModel.recognizeJob(
    owner: String, file: File, ocr: DocSheet.Ocr, pages: Int,
): DocumentJob {
    val source = documentKey(file)
    val identity =
        DocumentOperations.key(owner, source, ocr.doc.name, ocr.doc.mime, pages, ocr.force)
    return DocumentJobs.create(
        ctx, owner, file, ocr.doc.name, ocr.doc.mime, pages, ocr.force,
        DocumentOperations.requestId(ctx, identity), ocr.estimate.ocrPages, ocr.intoNote,
        target(ocr.doc),
    )
}
