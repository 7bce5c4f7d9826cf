/*
 * Reads a note version's body from the synchronizer while holding the session's network lock, so
 * it never overlaps other work under that lock.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository

import kotlin.concurrent.withLock

fun readEditorVersionBody(session: NotesRepository.Session, noteId: String, versionId: String): String = session.networkLock.withLock { session.synchronizer.readEditorVersion(noteId, versionId) }
