/*
 * Routes one insertion to a note, through an editor registered for it when there is one, otherwise
 * through the local store. A delivered marker kept per delivery id makes a repeated delivery
 * return the earlier result instead of writing again. Calls block on a latch while the editor
 * answers, so they must run off the main thread. Each editor error or store refusal leads to one
 * of three outcomes: fall through to the store, throw EditorOpening so the caller retries, or,
 * once the attempts reach MAX_ATTEMPTS, save the text as a new note.
 */
package com.alrerix.android.editor

import android.os.Looper
import android.util.Log
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteRow
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Registry of attached rich-text editors per note. Inserts go to the editor
 * if one is attached, else to the local store.
 */
object NoteInsertChannel {
    /**
     * One editor per note id; attach replaces any earlier one, and detach removes the entry only
     * while it still maps to that same editor, so a late detach from an old editor leaves a newer
     * one in place.
     */
    private val editors = ConcurrentHashMap<String, Editor>()

    /** The note body changed under the insert; the caller must review again. */
    const val REVIEW_AGAIN = "note_changed_review_again"
    /** The editor is still open on the note; the insert waits for it. */
    const val OPEN_TO_FINISH = "editor_steps_pending"

    /** Delivery attempts a waiting insert gets before it is saved as a new note. */
    const val MAX_ATTEMPTS = 4

    /** Editor errors after which the insert goes to the store instead. */
    private val EDITOR_GONE = setOf(
        "editor_closed",
        "renderer_gone",
        "editor_not_ready",
        "editor_unavailable",
    )

    /** Thrown by a fold when the note must not be written yet; always reaches the caller. */
    class FoldNeeded(val noteId: String) : IllegalStateException("fold_needed")

    /** Signals that the delivery should be retried later. */
    class EditorOpening : IllegalStateException("delivery_pending")

    /**
     * Asynchronous; done receives null on success or an error string, which editorInsert waits
     * for.
     */
    interface Editor { fun insert(insertion: NoteInsertion, done: (String?) -> Unit) }

    fun attach(noteId: String, editor: Editor) { editors[noteId] = editor }
    fun detach(noteId: String, editor: Editor) { editors.remove(noteId, editor) }
    fun attached(noteId: String): Boolean = editors.containsKey(noteId)

    /**
     * Inserts through the attached editor only; true once the delivery is
     * marked as delivered.
     */
    fun deliverToEditor(
        store: LocalNotesStore,
        insertion: NoteInsertion,
        timeoutMs: Long = 20_000,
    ): Boolean {
        // editorInsert blocks on a latch, so the main thread is refused with an
        // IllegalStateException.
        check(Looper.myLooper() != Looper.getMainLooper()) { "insert_on_main_thread" }
        if (store.delivered(insertion.deliveryId) != null) return true
        // On editor success the marker is written here; on any editor error the result depends
        // only on whether a marker already exists, and nothing goes to the store.
        editorInsert(insertion, timeoutMs) ?: run {
            store.markDelivered(insertion.deliveryId, insertion.noteId)
            return true
        }
        return store.delivered(insertion.deliveryId) != null
    }

    /** One editor insert with a bounded wait; returns the editor's error, or null on success. */
    private fun editorInsert(insertion: NoteInsertion, timeoutMs: Long): String? {
        // editor_unavailable is in EDITOR_GONE, so an editor detached after deliver's attached
        // check sends the insert to the store.
        val editor = editors[insertion.noteId] ?: return "editor_unavailable"
        val latch = CountDownLatch(1)
        // Stays insert_timeout if done is not called in time; the await result is not checked, so
        // a timeout is handled like any other editor error.
        var result: String? = "insert_timeout"
        editor.insert(insertion) { err -> result = err; latch.countDown() }
        latch.await(timeoutMs, TimeUnit.MILLISECONDS)
        return result
    }

    /**
     * Worker-thread only. Tries the attached editor first, then the local
     * store. A note held open in an editor waits, or is folded through [fold]
     * and retried; an unavailable destination is saved through [newNote].
     */
    fun deliver(
        store: LocalNotesStore,
        insertion: NoteInsertion,
        newNote: () -> NoteRow,
        timeoutMs: Long = 20_000L,
        fold: (noteId: String) -> Boolean = { false },
    ): NoteInsertResult {
        check(Looper.myLooper() != Looper.getMainLooper()) { "insert_on_main_thread" }
        // Already delivered: returns the recorded note id, which after a fallback is the new
        // note's id.
        store.delivered(insertion.deliveryId)?.let { return NoteInsertResult.InNote(it, false) }
        if (attached(insertion.noteId)) {
            val editorError = editorInsert(insertion, timeoutMs)
            // The store marker is read after every editor outcome, including errors and timeouts.
            store.delivered(insertion.deliveryId)?.let { return NoteInsertResult.InNote(it, true) }
            if (editorError == null) {
                // The editor reported success: record the delivery.
                store.markDelivered(insertion.deliveryId, insertion.noteId)
                return NoteInsertResult.InNote(insertion.noteId, true)
            }
            if (editorError == NoteInsertChannel.REVIEW_AGAIN) {
                // Surfaced to the caller, never re-inserted.
                throw IllegalStateException(NoteInsertChannel.REVIEW_AGAIN)
            }
            // Errors outside EDITOR_GONE, such as insert_timeout, wait for a retry instead of
            // writing to the store behind the editor.
            if (editorError !in EDITOR_GONE) return wait(store, insertion, newNote, editorError!!)
            // Editor gone: fall through to the store.
        }
        // Store refusals are recognised only by exception message, so these strings must match the
        // ones thrown in replace.
        return try { store(store, insertion) } catch (e: IllegalStateException) {
            when (e.message) {
                "note_open" -> {
                    // The editor is still opening: wait for it instead of folding.
                    if ((LocalNotesStore.openInEditor[insertion.noteId] ?: 0) > 0)
                        return wait(store, insertion, newNote, "editor_opening")
                    // If fold returns false or fails, the else branch waits.
                    if (folded(fold, insertion.noteId)) {
                        // Folded: retry the store once; another refusal waits.
                        try { store(store, insertion) } catch (again: IllegalStateException) {
                            if (again.message != "note_open") throw again
                            return wait(store, insertion, newNote, OPEN_TO_FINISH)
                        }
                    } else wait(store, insertion, newNote, OPEN_TO_FINISH)
                }
                "destination_unavailable" ->
                    fallback(store, insertion, newNote, "destination_unavailable")
                else -> throw e
            }
        }
    }

    // A failing fold counts as not folded; FoldNeeded always reaches the caller.
    private fun folded(fold: (String) -> Boolean, noteId: String) = try {
        fold(noteId)
    } catch (veto: FoldNeeded) {
        throw veto
    } catch (e: Exception) {
        Log.e("NoteInsert", "Fold failed", e)
        false
    }

    /**
     * Example: with an attempt count of 3 this throws EditorOpening; at 4 or more the text is
     * saved as a new note with reason recorded.
     */
    private fun wait(
        store: LocalNotesStore,
        insertion: NoteInsertion,
        newNote: () -> NoteRow,
        reason: String,
    ): NoteInsertResult {
        // Retry later until the attempts run out, then save as a new note.
        if (store.deliveryAttempt(insertion.deliveryId) < MAX_ATTEMPTS) throw EditorOpening()
        return fallback(store, insertion, newNote, reason)
    }

    private fun fallback(
        store: LocalNotesStore,
        insertion: NoteInsertion,
        newNote: () -> NoteRow,
        reason: String,
    ): NoteInsertResult {
        Log.w("NoteInsert", "Saved as a new note: $reason")
        // The marker points at the new row, so a repeat of the same delivery id returns that row
        // through the check at the start of deliver.
        val row = newNote()
        store.markDelivered(insertion.deliveryId, row.id)
        return NoteInsertResult.NewNote(row.id, reason)
    }

    /** Appends to the note, or applies a replace/title patch. */
    private fun store(store: LocalNotesStore, insertion: NoteInsertion): NoteInsertResult {
        // Any replace or title makes this a patch; plain text is appended through insertCapture,
        // which receives the anchor, base hash, block and beforeBlock.
        if (insertion.replace != null || insertion.title != null)
            return replace(store, insertion)
        val row = store.insertCapture(
            insertion.noteId, insertion.text, insertion.deliveryId,
            insertion.anchor, insertion.baseHash, insertion.block, insertion.markdown,
            insertion.beforeBlock,
        )
        return NoteInsertResult.InNote(row.id, false)
    }

    /**
     * Applies a replace/title patch together with the delivered marker in one
     * durable transaction. Every throw happens before any write.
     */
    private fun replace(store: LocalNotesStore, insertion: NoteInsertion): NoteInsertResult =
        store.db.durable {
            // Re-checked inside the transaction.
            store.delivered(insertion.deliveryId)?.let {
                return@durable NoteInsertResult.InNote(it, false)
            }
            // A missing, archived, bodiless or unresolved note gives destination_unavailable,
            // which deliver saves as a new note at once without waiting.
            val row = store.dao.note(insertion.noteId)
            if (row == null || row.archived || row.bodyRef == null ||
                row.status in setOf("needs_resolution", "download_required")
            ) throw IllegalStateException("destination_unavailable")
            // A note held by an editor is not written here.
            if (store.editorHolds(insertion.noteId)) throw IllegalStateException("note_open")
            val body = store.body(requireNotNull(row.bodyRef))
            // Example: body "A", replace "A", text "B" gives "B"; body "B" with text "B" is a
            // retry already applied and stays as it is; any other body throws REVIEW_AGAIN.
            val live = insertion.replace?.let { token ->
                when {
                    body == token -> insertion.text ?: token
                    body == insertion.text -> body // same text already in place
                    else -> throw IllegalStateException(REVIEW_AGAIN)
                }
            } ?: body
            // A blank or whitespace-only title keeps the current one.
            val title = insertion.title?.trim()?.takeIf { it.isNotEmpty() } ?: row.title
            // Writes only on a real change, but the marker below is written either way, so a no-op
            // retry still counts as delivered.
            if (live != body || title != row.title) store.edit(insertion.noteId, title, live)
            store.markDelivered(insertion.deliveryId, insertion.noteId)
            NoteInsertResult.InNote(insertion.noteId, false)
        }
}
