/*
 * Brings outside documents into the notes and opens protected ones. Shared text files are read on
 * the IO dispatcher with a byte cap, decoded, written as notes, and summarized in one warning.
 * Drive authorization and PDF unlocking update the view model's shared state: `view`, `sheet` and
 * the notes list.
 */
package com.alrerix.android.documents

import android.util.Log
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.decodeSharedText
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun DocumentsViewModel.importSharedTexts(docs: List<IncomingDoc>) {
    // Each shared text can fail, import, or stay blank independently;
    // notes are refreshed and the last import opened once at the end.
    val oversized = ArrayList<String>()
    val unreadable = ArrayList<String>()
    var openedId: String? = null
    for (d in docs) {
        try {
            // A failure in one file is caught below and only marks that file unreadable, so the
            // rest still import.
            val bytes = withContext(Dispatchers.IO) { readSharedBytes(d) }
            // The read stops at 4,194,305 bytes, so a longer file, such as one of 5,000,000 bytes,
            // arrives as 4,194,305 bytes and is trimmed to 4,194,304 before decoding.
            val truncated = bytes.size > 4_194_304
            if (truncated) oversized.add(d.name)
            val window = if (truncated) bytes.copyOf(4_194_304) else bytes
            val text = decodeSharedText(window, truncated)
            if (text.isBlank()) {
                unreadable.add(d.name)
                continue
            }
            // Only the txt and text extensions go through ServiceMarkdown.txt; other types are
            // stored as decoded.
            val markdown = if (d.type.ext in setOf("txt", "text")) {
                ServiceMarkdown.txt(text)
            } else {
                text
            }
            val result = withContext(Dispatchers.IO) {
                writeResult(ctx, d.title, markdown, null, null, "share:${UUID.randomUUID()}")
            }
            // Each success overwrites this, so only the last imported note is opened.
            openedId = result.noteIds.first()
            counted(d, DocOrigin.SHARE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Documents", "A shared text file was not read", e)
            unreadable.add(d.name)
        }
    }
    // Runs even when every file failed.
    notesChanged()
    openedId?.let { openNote(it) }
    val message = listOfNotNull(
        oversized.takeUnless { it.isEmpty() }?.let {
            tr("Se importó solo el principio de {0} porque pasa de 4 MB.", "Only the beginning of {0} came in because it is over 4 MB.", it.joinToString(", "))
        },
        unreadable.takeUnless { it.isEmpty() }?.let {
            tr("No se pudieron importar: {0}.", "Could not import: {0}.", it.joinToString(", "))
        },
    ).joinToString(" ")
    if (message.isNotBlank()) warn(message)
}

private fun DocumentsViewModel.readSharedBytes(d: IncomingDoc): ByteArray {
    // One byte beyond the import cap shows overflow without an unbounded read.
    return requireNotNull(ctx.contentResolver.openInputStream(d.uri)).use { input -> input.readNBytesCompat(4_194_305) }
}

// MARK: - Google Drive

private suspend fun DocumentsViewModel.authorizeDrive(request: AuthorizationRequest): AuthorizationResult {
    sweepDrive()
    // Tasks.await blocks the calling thread until authorization completes.
    return Tasks.await(Identity.getAuthorizationClient(ctx).authorize(request))
}

// MARK: - Encrypted PDFs

private suspend fun DocumentsViewModel.unlockView(target: DocView, password: String, remember: Boolean) {
    val unlocked = openPdf(target, password, remember)
    view = unlocked
    // A still-locked result, such as one from a wrong password, keeps the sheet open.
    if (!unlocked.locked) sheet = null
}
