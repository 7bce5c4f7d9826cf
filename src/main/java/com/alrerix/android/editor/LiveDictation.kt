/*
 * Delivers a dictation session's transcript parts into a note, one insertion per part, keyed by
 * ids of the form live:session:index so a part is written at most once across repeated calls.
 * register and target remember which note and slot a session writes to, while deliver, written and
 * remaining read the store's delivery records for those ids. deliver runs under the session's lock
 * from locked, so concurrent calls for one session run in turn.
 */
package com.alrerix.android.editor

import com.alrerix.android.local.LocalNotesStore
import java.util.concurrent.ConcurrentHashMap

/**
 * Live (per-part) delivery of dictation into the editor. Commits a recording one part at a time
 * as it completes, deduplicated per part under a per-session lock.
 */
object LiveDictation {
    data class Target(val noteId: String, val slot: String)

    private val targets = ConcurrentHashMap<String, Target>()
    private val locks = ConcurrentHashMap<String, Any>()

    /**
     * The index is the part's position in the parts list, so callers must pass parts in the same
     * order every time; part 2 of session s becomes live:s:2.
     */
    fun deliveryId(session: String, index: Int): String = "live:$session:$index"

    fun slot(session: String): String = "live:$session"

    /** An explicit `target` drops the learned target; otherwise the note and slot are learned. */
    fun register(session: String, noteId: String, slot: String?, target: String?) {
        if (target != null) {
            targets.remove(session)
        } else {
            targets[session] = Target(noteId = noteId, slot = slot ?: slot(session))
        }
    }

    fun target(session: String): Target? = targets[session]

    fun unregister(session: String) {
        targets.remove(session)
    }

    fun <T> locked(session: String, block: () -> T): T {
        val lock = locks.computeIfAbsent(session) { Any() }
        return synchronized(lock) { block() }
    }

    /**
     * Delivers the session's not yet delivered parts in order and returns the count written. Blank
     * parts are still marked as delivered without a channel round trip. Delivery stops at the
     * first part the channel does not take.
     */
    fun deliver(
        store: LocalNotesStore,
        session: String,
        noteId: String,
        parts: List<String>,
        slot: String?,
    ): Int = locked(session) {
        var written = 0
        parts.forEachIndexed { index, text ->
            val delivery = deliveryId(session, index)
            if (store.delivered(delivery) != null) return@forEachIndexed
            if (text.isBlank()) {
                store.markDelivered(delivery, noteId)
                return@forEachIndexed
            }
            val insertion = NoteInsertion(
                deliveryId = delivery,
                noteId = noteId,
                text = text,
                slot = slot ?: slot(session),
            )
            // A refused part stops the loop and returns the count so far; later parts stay
            // undelivered and are considered again, in order, on the next call.
            if (!NoteInsertChannel.deliverToEditor(store, insertion)) return@locked written
            written++
        }
        written
    }

    /** Ids of the session's first `parts` parts that were delivered to this note. */
    fun written(store: LocalNotesStore, session: String, noteId: String, parts: Int): List<String> =
        (0 until parts).map { deliveryId(session, it) }.filter { store.delivered(it) == noteId }

    /** Text still awaiting delivery (non-blank, undelivered parts) and the full ordered id list. */
    fun remaining(store: LocalNotesStore, session: String, parts: List<String>): Pair<String, List<String>> {
        val ids = parts.indices.map { deliveryId(session, it) }
        // For parts a, a blank part and c, with only part 0 delivered, this gives the text c and
        // ids for indexes 0 to 2.
        val text = parts
            .filterIndexed { index, part -> part.isNotBlank() && store.delivered(ids[index]) == null }
            .joinToString(" ")
        return text to ids
    }
}
