/*
 * Runs the document converter in estimate mode on the Default dispatcher and returns its
 * Conversion.
 */
package com.alrerix.android.documents

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Run the converter in "estimate" mode for the document. */
suspend fun estimateConversion(model: DocumentsViewModel, file: File, doc: IncomingDoc): Conversion =
    withContext(Dispatchers.Default) {
        // Name and mime come from the IncomingDoc, not from the file.
        DocumentConverter.convert(model.ctx, file, doc.name, doc.mime, "estimate")
    }
