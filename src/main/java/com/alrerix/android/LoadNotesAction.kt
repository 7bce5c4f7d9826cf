/*
 * Turns AppViewModel.loadNotes into a no-argument function value that can be passed as a callback.
 */
package com.alrerix.android

import com.alrerix.android.ui.AppViewModel

/** Reloads the notes list. */
class LoadNotesAction(private val receiver: AppViewModel) : () -> Unit {
    override fun invoke() = receiver.loadNotes()
}
