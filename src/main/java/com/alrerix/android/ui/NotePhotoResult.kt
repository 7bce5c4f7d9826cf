/*
 * Models the three outcomes of adding a photo to a note as a sealed type, so a `when` over it must
 * handle each case. Only Kept maps its error to text: a StorageFullException gets a fixed message
 * chosen by `tr`, and every other error returns the caller's `offline` string.
 */
package com.alrerix.android.ui

import com.alrerix.android.documents.StorageFullException
import com.alrerix.android.flows.tr

/**
 * Outcome of adding a photo to a note: added to the note, kept, or lost.
 */
internal sealed interface NotePhotoResult {
    /**
     * Carries the id of the note that received the photo.
     */
    data class InNote(val noteId: String) : NotePhotoResult

    /** Saving to the note failed, but the photo is kept. */
    data class Kept(val error: Exception) : NotePhotoResult {
        /** User-facing reason; anything but a full cloud space uses [offline]. */
        fun reason(offline: String): String =
            when (error) {
                is StorageFullException ->
                    tr(
                        "Tu espacio en la nube está lleno. Tus fotos se quedan en el teléfono y se suben cuando haya espacio.",
                        "Your cloud space is full. Your photos stay on the phone and upload when there is room.",
                    )
                else -> offline
            }
    }

    /** The photo could not be kept. */
    data class Lost(val error: Exception) : NotePhotoResult
}
