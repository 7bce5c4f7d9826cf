/*
 * Restores a trashed folder or note, first clearing any recorded purge refusal for that entity,
 * then calling the view model on the main dispatcher.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.local.dropRefusedPurge
import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Restore a folder or note. */
internal suspend fun restoreEntry(entry: TrashEntry, context: Context, vm: AppViewModel) {
    // Every entry type other than FOLDER is treated as a note.
    val folder = entry.type == TrashType.FOLDER
    // Drop the refusal record before the restore write.
    if (entry.refused != null) {
        NotesRepository.session(context).store.dropRefusedPurge(
            if (folder) "folder" else "note",
            entry.id,
        )
    }
    withContext(Dispatchers.Main) { vm.restoreLibraryEntity(entry.id, folder) }
}
