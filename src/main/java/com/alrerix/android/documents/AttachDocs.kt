/*
 * Requires a signed-in owner before any work. Each file is made local and uploaded in turn on the
 * IO dispatcher, and all uploads then go into one note. The title is the single document's title,
 * or a generic label for several. Afterwards the notes list is refreshed.
 */
package com.alrerix.android.documents

import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.flows.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Uploads the original files and writes them as attachments into one note.
suspend fun DocumentsViewModel.attachDocs(docs: List<IncomingDoc>, into: String?, delivery: String) {
    val owner = CaptureRuntime.owner(ctx) ?: throw ConvertException(ConvertFailure.SignedOut)
    val uploads = docs.map { doc ->
        val source = local(doc, 104857600L)
        withContext(Dispatchers.IO) { uploadIncoming(source, owner, doc) }
    }
    val title = if (docs.size == 1) docs.first().title else tr("Archivos adjuntos", "Attached files")
    val sizes = JSONObject().apply {
        // Only uploads with a non-blank URL get a size entry; a repeated URL keeps the last size.
        uploads.filter { it.url.isNotBlank() }.forEach { put(it.url, it.size) }
    }
    val written = withContext(Dispatchers.IO) {
        writeUploads(title, uploads, docs, into, delivery, sizes)
    }
    notesChanged()
    // Opens the first written note only when the text was not inserted.
    if (!written.inserted) openNote(written.noteIds.first())
}
