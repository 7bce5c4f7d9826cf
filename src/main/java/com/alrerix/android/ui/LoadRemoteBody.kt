/*
 * Reads the remote side of a note conflict from the store and publishes it to Compose state on the
 * main thread.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteConflict
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun loadRemoteBody(
    conflict: NoteConflict?,
    store: LocalNotesStore,
    remoteText: MutableState<String>,
) {
    // A null conflict or a null remoteBodyRef gives an empty string, which clears remoteText.
    val body =
        conflict?.remoteBodyRef?.let { store.body(it) }.orEmpty()
    withContext(Dispatchers.Main) { remoteText.value = body }
}
