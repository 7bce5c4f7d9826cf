/*
 * Reports a failed archive import through the view model, then hands the next queued URI to
 * openArchive, passing on all shared state and the lock unchanged.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.media.ArchiveImport
import com.alrerix.android.media.MediaImport
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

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

/**
 * Lists the archive [next] and offers its files as the [current] choice. An archive that can't be
 * read is reported like any archive error, which moves on to the one after it; any other failure
 * shows [discardMessage] while [generation] is still the capture owner.
 */
private fun openArchive(
    context: Context, current: MutableState<ArchiveChoice?>, vm: AppViewModel,
    queue: MutableState<List<Uri>>, scope: CoroutineScope, repo: MutableState<CaptureUiRepository>,
    actionsLock: Mutex, busy: MutableState<Boolean>, generation: String, discardMessage: String,
    next: Uri,
) {
    scope.launch {
        busy.value = true
        try {
            actionsLock.withLock {
                val name = MediaImport.displayName(context, next).orEmpty()
                val kind = ArchiveImport.kindOf(name, context.contentResolver.getType(next))
                    ?: throw ArchiveImport.ArchiveError(discardMessage)
                val listing = withContext(Dispatchers.IO) { ArchiveImport.list(MediaImport.archiveSource(context, next), kind) }
                selectArchive(repo.value, next, name, listing, current)
            }
        } catch (e: ArchiveImport.ArchiveError) {
            reportArchiveError(vm, e, queue, context, current, scope, repo, actionsLock, busy, generation, discardMessage)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TechLog.e("capture", "archive not listed", e)
            reportFailure(context, generation, vm, discardMessage)
        } finally {
            busy.value = false
        }
    }
}
