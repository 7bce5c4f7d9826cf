/*
 * The upload cache is keyed by owner plus a key derived from the local file, so another owner
 * uploads again.
 */
package com.alrerix.android.documents

import java.io.File

// Reuses an earlier upload of the same file; otherwise uploads it and remembers the result.
suspend fun DocumentsViewModel.uploadIncoming(
    source: File,
    owner: String,
    doc: IncomingDoc,
): UploadedFile {
    val docKey = documentKey(source)
    // The upload is saved only after uploadAttachment returns; if it throws, nothing is recorded
    // and the next call uploads again.
    return DocumentOperations.uploaded(ctx, owner, docKey)
        ?: uploadAttachment(ctx, source, doc.name, doc.mime, owner)
            .also { DocumentOperations.saveUpload(ctx, owner, docKey, it) }
}
