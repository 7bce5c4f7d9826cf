package com.alrerix.android.ui

import com.alrerix.android.local.NoteRow

/** Opens the copied note through [openPanel]. */
internal fun openVersionCopy(openPanel: (String) -> Unit, copy: NoteRow) = openPanel(copy.id)
