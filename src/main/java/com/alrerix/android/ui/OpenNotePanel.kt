/*
 * Opens a panel for a note by passing its id to openPanel.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.NoteRow

internal fun openNotePanel(openPanel: (String) -> Unit, copy: NoteRow) = openPanel(copy.id)
