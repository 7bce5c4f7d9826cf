/*
 * Runs a library action only after every note body it needs is stored locally, downloading the
 * missing ones first. It waits for an earlier job, finds missing bodies off the main thread, then
 * either runs the action at once, reports offline, or downloads each body while updating
 * libraryDownload as progress. libraryRetry holds a closure that repeats the whole request. After
 * each suspension it compares the captured generation with noteGeneration and quietly gives up if
 * they differ.
 */
package com.alrerix.android.ui

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * Downloads the bodies of [ids] that are missing locally, reporting progress, then runs [action].
 * Waits for [previous] first; stops quietly once the note generation has changed.
 */
internal suspend fun AppViewModel.runWithBodies(
    previous: Job?,
    generation: Long,
    action: () -> Unit,
    onFailure: ((LibraryDownload) -> Unit)?,
    ids: Collection<String>
) {
    // Waiting here means this run never reads or writes the shared progress state while the
    // earlier job is still running.
    previous?.join()
    try {
        // With a caller callback, the progress banner is cleared and the caller gets the state;
        // without one, the failed or offline state stays in libraryDownload for display.
        val failLibrary: (LibraryDownload) -> Unit = { progress ->
            if (onFailure != null) {
                libraryDownload = null
                onFailure(progress)
            } else {
                libraryDownload = progress
            }
        }
        val local = observeLocalNotes()
        val missing = withContext(Dispatchers.IO) { missingBodies(ids, local) }
        // Notes changed during the lookup, so the missing list may be stale and nothing is run.
        if (generation != noteGeneration) return
        if (missing.isEmpty()) {
            action()
            return
        }
        // Stored before the offline check so the download can be retried either way.
        libraryRetry = { withBodies(ids, onFailure, action) }
        if (!online) {
            failLibrary(LibraryDownload(done = 0, total = missing.size, offline = true))
            return
        }
        libraryDownload = LibraryDownload(done = 0, total = missing.size)
        var failed = false
        // A failed body does not stop the loop, so the others are still fetched and one failure is
        // reported at the end.
        missing.forEachIndexed { index, entityId ->
            try {
                withContext(Dispatchers.IO) { openSessionBody(entityId, local) }
            } catch (cause: CancellationException) {
                // Cancellation is rethrown so it ends the coroutine instead of counting as a
                // failed download.
                throw cause
            } catch (cause: Exception) {
                Log.e("Notes", "Body download before a library action failed", cause)
                failed = true
            }
            if (generation != noteGeneration) return
            // With three missing bodies, the second finished body sets done to 2 and total to 3.
            libraryDownload = LibraryDownload(done = index + 1, total = missing.size)
        }
        // A download that did not throw can still leave bodies incomplete, so the stored state is
        // checked again.
        val incomplete = withContext(Dispatchers.IO) { hasIncompleteBodies(missing, local) }
        if (generation != noteGeneration) return
        if (!failed && !incomplete) {
            libraryDownload = null
            libraryRetry = null
            action()
        } else {
            failLibrary(LibraryDownload(done = missing.size, total = missing.size, failed = true))
        }
    } catch (cause: CancellationException) {
        // The progress banner is cleared only while the library generation is unchanged.
        if (generation == noteGeneration) libraryDownload = null
        throw cause
    } catch (cause: Exception) {
        Log.e("Notes", "Preparing note bodies failed", cause)
        if (generation == noteGeneration) {
            libraryDownload = null
            if (onFailure != null) {
                // A total of zero marks a failure that happened before any bodies were counted.
                onFailure(LibraryDownload(done = 0, total = 0, failed = true))
            } else {
                error = ctx.getString(L.ReadFailure.res)
            }
        }
    }
}
