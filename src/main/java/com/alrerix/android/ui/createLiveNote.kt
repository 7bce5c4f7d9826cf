/*
 * Creates an empty live note in the view state's current folder, titled from the selected capture
 * row or the meeting name.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureItem
import com.alrerix.android.local.NoteRow
import com.alrerix.android.net.NotesRepository

internal suspend fun createLiveNote(
  context: Context,
  owner: String?,
  selected: CaptureItem?,
  meetingName: String?,
  state: CaptureViewState,
): NoteRow {
  // A null owner throws IllegalArgumentException before a session is opened.
  val session = requireNotNull(owner).let { NotesRepository.session(context, it) }
  // A blank row title such as "  " becomes null, so meetingName is used.
  val title = selected?.row?.let { row -> row.title?.ifBlank { null } } ?: meetingName.orEmpty()
  return session.store.createNote(title, "", "live", state.folder)
}
