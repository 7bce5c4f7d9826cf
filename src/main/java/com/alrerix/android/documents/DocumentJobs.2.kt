/*
 * Turns converted document markdown into notes. writeResult resolves the signed-in owner's store
 * and always schedules a sync afterwards. writeInto either inserts the text into a target note or
 * creates new notes, and splitMarkdown keeps each note body within a UTF-8 byte limit. create
 * derives note ids deterministically from the delivery id and part index, so repeating a delivery
 * gives the same ids. Attachment sizes are stored as metadata on created notes, or merged
 * afterwards into a note that received an insert.
 */
package com.alrerix.android.documents

import android.content.Context
import android.util.Log
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.editor.NoteInsertChannel
import com.alrerix.android.editor.NoteInsertResult
import com.alrerix.android.editor.NoteInsertion
import com.alrerix.android.flows.tr
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteRow
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.work.NotesSyncWorker
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.util.UUID

internal fun accountTag(owner: String): String = BodyCodec.hash(owner)

/** Codepoint-aligned split at blank-line paragraphs (else hard), each part at
 *  most [limit] UTF-8 bytes. One part = returned whole. */
internal fun splitMarkdown(markdown: String, limit: Int = 4194304): List<String> {
    // Input within the limit comes back unchanged as one part, even if it contains blank lines.
    if (markdown.toByteArray(Charsets.UTF_8).size <= limit) return listOf(markdown)
    val parts = mutableListOf<String>()
    val buffer = StringBuilder(); var bytes = 0
    fun push() { if (buffer.isNotEmpty()) parts += buffer.toString(); buffer.clear(); bytes = 0 }
    for (paragraph in markdown.split("\n\n")) {
        var rest = paragraph
        while (rest.isNotEmpty()) {
            // The cost of appending is the byte size plus 2 for the "\n\n" separator when the
            // buffer already has text. For example, with limit 10 and a 3-byte buffer, a 5-byte
            // paragraph costs 7, reaching 10, so it still fits.
            val rb = rest.toByteArray(Charsets.UTF_8).size + if (buffer.isEmpty()) 0 else 2
            if (bytes + rb <= limit) {
                if (buffer.isNotEmpty()) buffer.append("\n\n")
                buffer.append(rest); bytes += rb; rest = ""
            } else if (buffer.isNotEmpty()) push() else {
                // A paragraph that alone exceeds the limit is hard-cut at the last whole codepoint
                // that fits. With limit 4 and "aé€" (1+2+3 bytes), the cut falls after "é". Pieces
                // go straight into parts, bypassing the buffer.
                var cut = 0; var count = 0
                while (cut < rest.length) {
                    val cp = rest.codePointAt(cut)
                    val enc = String(Character.toChars(cp)).toByteArray(Charsets.UTF_8).size
                    if (count + enc > limit) break
                    count += enc; cut += Character.charCount(cp)
                }
                parts += rest.substring(0, cut); rest = rest.substring(cut)
            }
        }
    }
    // Flushes the trailing buffer; push ignores an empty buffer.
    push(); return parts
}

/** Writes a converted document into the routed target note or the notes list
 *  as manual notes, then schedules a notes sync. Oversized markdown splits. */
suspend fun writeResult(
    context: Context, title: String, markdown: String,
    folderId: String?, intoNote: String?, deliveryId: String?,
    mediaSizes: org.json.JSONObject? = null, place: NotePlace? = null,
): Written {
    // A signed-out user fails here, before the try block, so no sync is scheduled.
    val owner = CaptureRuntime.owner(context) ?: throw ConvertException(ConvertFailure.SignedOut)
    try {
        val store = NotesRepository.session(context, owner).store
        return writeInto(store, title, markdown, folderId, intoNote, deliveryId,
            mediaSizes, place = place)
    } finally {
        // Runs whether writeInto returns or throws.
        NotesSyncWorker.schedule(context)
    }
}

/** Store-level core. A single-part markdown with a target note is delivered
 *  through NoteInsertChannel, retried while the editor is opening; otherwise
 *  (or once retries run out) each part is created as its own note. */
internal suspend fun writeInto(
    store: LocalNotesStore, title: String, markdown: String,
    folderId: String?, intoNote: String?, deliveryId: String?,
    mediaSizes: org.json.JSONObject? = null,
    limit: Int = 4194304, wait: Long = 1500L,
    place: NotePlace? = null,
): Written {
    // This wrapped copy only travels with newly created notes; an insert into an existing note
    // uses mergeMediaSizes instead.
    val meta = mediaSizes?.let { org.json.JSONObject().apply { put("mediaSizes", it) } }
    val parts = splitMarkdown(markdown, limit)
    // Multi-part content never goes through the channel; each part becomes its own note.
    if (intoNote != null && parts.size == 1) {
        var attempts = 0
        while (attempts < 5) {
            try {
                // Hands the channel a creator for part 0 as well. The result type, InNote or
                // NewNote, sets the matching flag in Written.
                val result = NoteInsertChannel.deliver(store, NoteInsertion(
                    deliveryId = deliveryId, targetNoteId = intoNote,
                    content = markdown, anchor = place?.anchor,
                    anchorBaseHash = place?.baseHash,
                    anchorSlot = place?.slot,
                    anchorBestEffort = true,
                ), { create(store, parts, title, folderId, deliveryId, meta, 0) })
                if (result is NoteInsertResult.InNote && mediaSizes != null) {
                    mergeMediaSizes(store, result.noteId, mediaSizes)
                }
                return Written(
                    listOf(result.noteId),
                    result is NoteInsertResult.InNote,
                    result is NoteInsertResult.NewNote,
                )
            } catch (e: NoteInsertChannel.EditorOpening) {
                // Waits and retries. After 5 attempts (about 7.5 s at the default wait), the loop
                // falls through to creating notes.
                delay(wait)
            }
            attempts++
        }
    }
    val ids = parts.indices.map {
        create(store, parts, title, folderId, deliveryId, meta, it)
    }.map { it.id }
    return Written(ids, false)
}

/** Creates part [index] as a manual note whose stable id is derived from the
 *  delivery id and the part index. */
private fun create(
    store: LocalNotesStore, parts: List<String>, title: String,
    folderId: String?, deliveryId: String?,
    meta: org.json.JSONObject?, index: Int,
): NoteRow {
    // A lone part keeps the plain title. Otherwise the placeholders take title, index+1 and the
    // part count.
    val label = if (parts.size == 1) title
    else tr("{2} ({1} de {0})", "{2} ({1} of {0})",
        parts.size, index + 1, title)
    // Name-based UUID of "deliveryId:index". A null deliveryId becomes "null:index", so all such
    // calls share ids.
    val stable = UUID.nameUUIDFromBytes(
        "$deliveryId:$index".toByteArray(Charsets.UTF_8)).toString()
    return store.createNote(label, parts[index], "manual", folderId, stable, meta)
}

/** Merges attachment sizes entry-wise into the note's metadata. Failures are
 *  only logged: the insert already exists and the sizes are supplementary. */
internal fun mergeMediaSizes(
    store: LocalNotesStore, noteId: String, sizes: org.json.JSONObject,
) {
    try {
        store.db.durable {
            // A missing or archived note is skipped silently.
            val live = store.dao.note(noteId) ?: return@durable
            if (live.archived) return@durable
            val existing = org.json.JSONObject(live.metadata).optJSONObject("mediaSizes")
                ?: org.json.JSONObject()
            // Incoming keys overwrite matching keys; other existing entries are kept.
            sizes.keys().forEach { key -> existing.put(key, sizes.get(key)) }
            store.editMetadata(noteId, org.json.JSONObject().put("mediaSizes", existing))
        }
    } catch (e: Exception) {
        // Logged, not rethrown.
        Log.e("Documents", "Attachment sizes were not recorded", e)
    }
}
