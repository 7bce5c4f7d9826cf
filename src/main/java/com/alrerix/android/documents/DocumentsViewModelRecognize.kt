/*
 * Starts recognition: the job is built on the IO dispatcher, then handed with the document to
 * runJob.
 */
package com.alrerix.android.documents

import com.alrerix.android.capture.CaptureRuntime
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Copies the document locally, builds the recognition job for the signed-in owner and runs it.
 */
internal suspend fun DocumentsViewModel.runRecognition(ocr: DocSheet.Ocr, pages: Int) {
    val file = local(ocr.doc)
    // A missing owner aborts with a SignedOut conversion failure before any job is built.
    val owner = CaptureRuntime.owner(ctx) ?: throw ConvertException(ConvertFailure.SignedOut)
    runJob(withContext(Dispatchers.IO) { recognizeJob(owner, file, ocr, pages) }, ocr.doc)
}
