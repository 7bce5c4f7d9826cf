/*
 * Shared helpers for the view model: they decide which error text a person sees and count outbox
 * rows for status display. Error text passes through a case-insensitive filter of service names.
 * Task rows and note rows are counted separately, and one note with several rows is not counted
 * twice for a dependency block.
 */
package com.alrerix.android.ui

import android.util.Log
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NotesSynchronizer
import com.alrerix.android.local.OutboxOperation
import com.alrerix.android.vault.VaultIds
import java.io.IOException
import kotlin.text.Regex
import kotlin.text.RegexOption

/** Longest wait, in milliseconds, for a capture before sign-out. */
const val SIGN_OUT_CAPTURE_WAIT_MS = 15_000L

/**
 * I/O failures return null so no error is shown. Any other failure uses the server's own
 * message when it may be shown to the person, else [otherwise].
 */
fun quietWhenOffline(e: Throwable, otherwise: String): String? {
    if (e is IOException) return null
    // A Throwable that is not an Exception, such as an Error, always gets the fallback text.
    return if (e is Exception) serverMessageForPerson(e) ?: otherwise else otherwise
}

/**
 * Word boundaries mean "Stripe declined" is hidden, while a longer word that merely contains a
 * listed name is not.
 */
private val INTERNAL_SERVICE = Regex(
    "\\b(convex|openai|groq|deepgram|soniox|assemblyai|openrouter|elevenlabs|stripe)\\b",
    RegexOption.IGNORE_CASE
)

fun serverMessageForPerson(e: Exception): String? {
    // Messages naming an internal service are hidden and only logged.
    val message = e.message?.takeUnless { INTERNAL_SERVICE.containsMatchIn(it) }
    if (message != null) return message
    Log.w("AppViewModel", "Hidden server message", e)
    return null
}

/** Counts the distinct tasks whose outbox rows wait for the person. */
fun stuckTasks(rows: List<OutboxOperation>): Int =
    rows.filter { NotesSynchronizer.TASK_TYPES.contains(it.entityType) &&
        LocalNotesStore.waitsForPerson(it) }
        .map { it.entityId }.distinct().size

/**
 * Surrounding spaces are trimmed, so "  Trip " gives "Trip", while a blank title or "Untitled"
 * gives the ellipsis.
 */
private fun noteTitleOf(title: String): String =
    title.trim().takeUnless { it.isEmpty() || it == "Untitled" } ?: "…"

fun pendingCount(rows: List<OutboxOperation>): Int {
    val notes = rows.filter {
        !NotesSynchronizer.TASK_TYPES.contains(it.entityType) &&
            it.lastError != "resolved_locally" &&
            // Vault rows count only when they need resolution or are stopped
            (!VaultIds.isVault(it.entityId) || it.state == "needs_resolution" ||
                LocalNotesStore.STOPPED.contains(it.state))
    }
    // These are the entity ids that already count through a row needing resolution or a stopped
    // row.
    val notePeople = notes
        .filter { it.state == "needs_resolution" || LocalNotesStore.STOPPED.contains(it.state) }
        .map { it.entityId }.toSet()
    if (notes.isEmpty()) return 0
    // A note with both a needs_resolution row and a blocked_dependency row counts once, because
    // its blocked row is skipped.
    return notes.count { !notePeople.contains(it.entityId) || it.state != "blocked_dependency" }
}
