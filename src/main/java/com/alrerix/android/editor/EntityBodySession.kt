/*
 * Coordinates one note's journal with saves of the backing row and detects row bodies written
 * elsewhere. Texts passed to save are queued in sent, so a later rowChanged that echoes one is
 * recognised as ours. Any other body becomes a conflict, exposed as Compose state until keepMine,
 * useOther or keepBoth resolves it. Replacing the journal bumps version.
 */
package com.alrerix.android.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import kotlin.collections.ArrayDeque

internal class EntityBodySession(
    private val documentId: String,
    private val title: String,
    private val file: File,
    body: String,
    private val save: (text: String, base: String, done: () -> Unit) -> Unit,
    private val post: (() -> Unit) -> Unit = { it() },
) {
    private val sent = ArrayDeque<String>()
    private var row = body
    private var handled = body
    private var conflictState by mutableStateOf<String?>(null)
    val conflict get() = conflictState
    private var versionState by mutableIntStateOf(0)
    val version get() = versionState

    var journal = open(body)
        private set

    // Compacted bodies from the journal are posted back to snapshot, which saves them unless a
    // conflict is open.
    private fun open(body: String) = EntityBodyJournal(documentId, title, file, body) { text -> post { snapshot(text) } }
    private fun ours(text: String) = text == journal.base || text in sent

    fun snapshot(text: String) {
        if (conflict != null) return
        if (row != handled && !ours(row)) { conflictState = row; return }
        // Saves over the newest text still in flight, or over the journal's base when none is.
        store(text, sent.lastOrNull() ?: journal.base)
    }

    fun rowChanged(body: String): Boolean {
        row = body
        handled = body
        val echoed = sent.lastIndexOf(body)
        // Drops every queued text up to and including the echoed one: sent [a, b, c] with body b
        // leaves [c].
        repeat(if (echoed >= 0) echoed + 1 else 0) { sent.removeFirst() }
        if (echoed < 0 && body != journal.base && conflict == null) {
            // With no unsaved work and nothing in flight, the foreign body simply replaces the
            // journal. Returning true tells the caller it was reloaded.
            if (!journal.hasOwnChanges() && sent.isEmpty()) {
                reloadWith(body)
                return true
            }
            conflictState = body
        }
        return false
    }

    fun resume() {
        // Text that differs from the loaded baseline but has no replayable steps is re-sent as a
        // snapshot.
        if (!journal.hasSteps() && journal.hasOwnChanges()) snapshot(journal.text)
    }

    fun restart() {
        // Reopens on the row only when nothing is in flight and the row is not one of our texts.
        val base = if (sent.isEmpty() && !ours(row)) row else journal.base
        journal = open(base)
        versionState += 1
    }

    fun keepMine() {
        val other = conflict ?: return
        conflictState = null
        store(journal.text, other)
    }

    fun useOther() {
        val other = conflict ?: return
        conflictState = null
        reloadWith(other)
    }

    fun keepBoth() {
        val other = conflict ?: return
        conflictState = null
        val merged = "${journal.text.trimEnd()}\n\n${other.trimStart()}"
        sent.addLast(merged)
        reloadWith(merged)
        val opened = journal
        // Marks the other body as base, so the merged text counts as own changes until the save
        // completes.
        opened.pending(other)
        save(merged, other) { post { if (opened === journal) opened.saved(merged) } }
    }

    private fun store(text: String, base: String) {
        sent.addLast(text)
        // Only the 20 newest texts are kept for echo matching.
        while (sent.size > 20) sent.removeFirst()
        val opened = journal
        // The identity check stops a late completion from marking an already replaced journal as
        // saved.
        save(text, base) { post { if (opened === journal) opened.saved(text) } }
    }

    private fun reloadWith(body: String) {
        journal.reload(body)
        journal = open(body)
        versionState += 1
    }
}
