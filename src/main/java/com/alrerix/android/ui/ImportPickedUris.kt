/*
 * Imports picked URIs through the repository and hands the result to applyImport on the main
 * thread. A file that fails preparation is tracked and kept as a warning while the import goes on.
 * Running out of space shows the needed size instead. A cancelled copy returns silently, and any
 * other failure is tracked and then rethrown.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import android.text.format.Formatter
import androidx.compose.runtime.MutableState
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.capture.CopyProgress
import com.alrerix.android.capture.NoSpaceForCopy
import com.alrerix.android.net.ClientFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Imports picked URIs, reporting unusable media and lack of space, then
 * applies the result on the main thread.
 */
suspend fun CaptureUiRepository.importPicked(
    uris: List<Uri>,
    context: Context,
    vm: AppViewModel,
    state: CaptureViewState,
    snapshot: MutableState<CaptureUiSnapshot>,
) {
    var warning: String? = null
    val imported = try {
        import(uris) { error ->
            ClientFailure.track(context, "file", "prepare", ClientFailure.code(error))
            // Only the last reported reason survives, because each failure overwrites the one
            // before it.
            warning = error.reason
        }
    } catch (short: NoSpaceForCopy) {
        val need = Formatter.formatShortFileSize(context, short.bytes)
        withContext(Dispatchers.Main) { reportMissingSpace(vm, context, need) }
        return
    } catch (cancelled: CopyProgress.Cancelled) {
        // The copy was cancelled; nothing to report.
        return
    } catch (failure: CancellationException) {
        // Coroutine cancellation is rethrown untracked, so the general Exception branch below
        // never records it as a failure.
        throw failure
    } catch (failure: Exception) {
        ClientFailure.track(context, "file", "prepare", ClientFailure.code(failure))
        throw failure
    }
    withContext(Dispatchers.Main) {
        handlePickerResult(warning, this@importPicked, imported, state, vm, context, snapshot)
    }
}
