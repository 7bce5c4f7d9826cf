/*
 * Takes a one-time snapshot of the folders in the activity's session and returns them as
 * id-to-name pairs.
 */
package com.alrerix.android.meeting

import com.alrerix.android.net.NotesRepository
import kotlinx.coroutines.flow.first

// Loads non-archived folders outside any vault, ordered by position, as id-to-name pairs.
internal class FolderPairsLoader(private val activity: MeetingRoomActivity) {
    suspend operator fun invoke(): List<Pair<String, String>> =
        NotesRepository.observeFolders(NotesRepository.session(activity)).first()
            .filter { !it.archived && it.vaultId == null }
            .sortedBy { it.position }
            .map { it.id to it.name }
}
