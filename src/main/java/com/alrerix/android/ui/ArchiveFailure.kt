/*
 * Reports a failed archive import through the view model, then hands the next queued URI to
 * openArchive, passing on all shared state and the lock unchanged.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.media.ArchiveImport
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex

/** Shows the archive error, then opens the next waiting archive, if any. */
private fun CoroutineScope.reportArchiveError(
    vm: AppViewModel, e: ArchiveImport.ArchiveError, queue: MutableState<List<Uri>>,
    context: Context, current: MutableState<ArchiveChoice?>, scope: CoroutineScope,
    repo: MutableState<CaptureUiRepository>, actionsLock: Mutex,
    busy: MutableState<Boolean>, generation: String, discardMessage: String,
) {
    vm.setError(e.message)
    queue.value.firstOrNull()?.let { next ->
        queue.value = queue.value.drop(1)
        openArchive(
            context,
            current,
            vm,
            queue,
            scope,
            repo,
            actionsLock,
            busy,
            generation,
            discardMessage,
            next,
        )
    }
}
