/*
 * Builds an export payload for a locally stored note, fetching assets through ConvexClient
 * whenever the payload builder asks for them.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository

internal suspend fun AppViewModel.exportNoteRequest(id: String, format: ExportFormat): ExportPayload {
    val session = observeLocalNotes()
    val note = requireNotNull(NotesRepository.localNote(session, id))
    if (!note.bodyAvailable) error("body_unavailable")
    // A blank title or the literal "Untitled" falls back to the localized untitled string, which
    // also replaces the title on the returned payload.
    val title = note.title.trim().takeUnless { it.isEmpty() || it == "Untitled" } ?: ctx.getString(L.Untitled.res)
    return exportPayload(title, note.content, format) { ConvexClient.downloadAsset(ctx, it) }.copy(name = title)
}
