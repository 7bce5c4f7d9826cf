/*
 * Once an archive import finishes, adds the imported items to the batch and starts the next
 * waiting archive, but only while the repository stays active. Most parameters pass straight
 * through to captureHostNextArchive.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CaptureUiSnapshot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

internal fun captureHostArchiveDone(
    repo: CaptureUiRepository,
    imported: List<String>,
    state: CaptureViewState,
    snapshot: MutableState<CaptureUiSnapshot>,
    archive: MutableState<ArchiveChoice?>,
    archivesWaiting: MutableState<List<Uri>>,
    context: Context,
    vm: AppViewModel,
    scope: CoroutineScope,
    repository: MutableState<CaptureUiRepository?>,
    actionsLock: Mutex,
    busy: MutableState<Boolean>,
    owner: String,
    actionError: String
) {
    // When the repository is inactive, nothing is added and the queue stops advancing.
    if (repo.active()) {
        // Items are added first, before the next archive is picked.
        captureHostAddToBatch(state, snapshot, imported)
        captureHostNextArchive(
            archive,
            archivesWaiting,
            context,
            vm,
            scope,
            repository,
            actionsLock,
            busy,
            owner,
            actionError
        )
    }
}
