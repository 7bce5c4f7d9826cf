/*
 * Saves edited text back to a document's URI, using the kept local copy as the baseline for change
 * detection and encoding.
 */
package com.alrerix.android.documents

import java.io.FileNotFoundException

/**
 * Writes the edit back over the original document. When its bytes no longer match the local
 * copy the save is refused, unless an earlier save of it was interrupted, which is then finished.
 */
internal suspend fun DocumentsViewModel.writeInPlace(target: DocView, text: String) {
    val copy = copies[target.doc.id] ?: throw IllegalArgumentException("copy_missing")
    val before = copy.readBytes()
    val now = ctx.contentResolver.openInputStream(target.doc.uri)?.use {
        // The read is capped at 4194305 bytes, so only that prefix is compared with the copy.
        it.readNBytesCompat(4194305)
    } ?: throw FileNotFoundException("unreadable")
    if (target.doc.id !in unfinishedSaves && !now.contentEquals(before))
        throw DocumentChangedException()
    val output = encodeLike(before, text) ?: throw IllegalArgumentException("encoding")
    val stream = ctx.contentResolver.openOutputStream(target.doc.uri, "wt")
        ?: throw FileNotFoundException("unwritable")
    // The id is marked before writing and cleared only after both the original and the copy are
    // written, so a failed write lets the next save skip the change check.
    unfinishedSaves.add(target.doc.id)
    stream.use { it.write(output) }
    copy.writeBytes(output)
    unfinishedSaves.remove(target.doc.id)
}
