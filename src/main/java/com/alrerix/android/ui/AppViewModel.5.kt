/*
 * Holds app-wide Compose state for capture, shared content and account deletion, and connects the
 * screens to the capture service and storage. Shared media is copied one item at a time on an IO
 * scope, and each item's error message is posted on the main thread. When the batch ends, the
 * admitted IDs go to finishShare. Shares received while signed out are held until releaseHeldShare
 * runs with signedIn true. Capture start and commands go through CaptureService intents, and
 * account-deletion status is fetched off the main thread into observable fields.
 */
package com.alrerix.android.ui

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.text.format.Formatter
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureNoteWriter
import com.alrerix.android.capture.CaptureOptions
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CopyProgress
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.NoSpaceForCopy
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.media.MediaImport
import com.alrerix.android.media.UnusableMedia
import com.alrerix.android.net.BatchCopy
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.UsageEvents
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        // Counts the captures that still hold work a sign-out would leave behind.
        internal fun signOutState(changes: Int, captures: List<CaptureState>, capturing: Boolean): SignOutState =
            SignOutState(
                changes,
                captures.count {
                    // A capture counts only if it is SAVED, PENDING_UPLOAD, TRANSCRIBING or ERROR,
                    // so two SAVED captures and one ERROR capture give 3, and any other state adds
                    // nothing.
                    it in setOf(
                        CaptureState.SAVED,
                        CaptureState.PENDING_UPLOAD,
                        CaptureState.TRANSCRIBING,
                        CaptureState.ERROR,
                    )
                },
                capturing,
            )
    }

    // Owner of the bound capture runtime, or null.
    internal val captureOwner = MutableStateFlow<String?>(null)

    /**
     * recoverCapture does nothing while this is null.
     */
    private var captureRuntime: CaptureRuntime? = null

    /**
     * Share imports run in this scope on the IO dispatcher, which is separate from viewModelScope.
     */
    private val sharedImports = CoroutineScope(Dispatchers.IO)

    // Shares received while signed out, replayed by releaseHeldShare.
    private val heldMedia = mutableListOf<Uri>()
    /**
     * Holds a text and title pair; releaseHeldShare clears it before replaying it as a note.
     */
    private var heldText: Pair<String, String>? = null

    /**
     * Copia al almacenamiento lo que el usuario compartió. La importación
     * corre fuera del main thread. Sin sesión el contenido se retiene hasta
     * iniciar sesión.
     */
    fun shareMedia(uris: List<Uri>) {
        // An empty list returns at once, so no batch is started and no error is shown.
        if (uris.isEmpty()) return
        if (!signedIn) {
            // URIs are appended as they come, duplicates included, and wait for releaseHeldShare.
            heldMedia += uris
            setError(signInToOpenShare())
            return
        }
        preparingShare = true
        sharedImports.launch {
            val captured = mutableListOf<String>()
            // Built on first use, which happens only after a copy succeeds, then reused for every
            // later item in the same batch.
            val index by lazy { CaptureUiRepository.open(ctx).importIndex() }
            // Captured once so that the finally block ends the batch on the same context it was
            // started with.
            val context = ctx
            // The batch is sized by the URI count. The finally block ends it even after a break or
            // an exception.
            val batch = BatchCopy.started(context, uris.size)
            try {
                for (uri in uris) {
                    val failure = try {
                        importShared(uri) { index }?.let { captured += it }
                        ctx.getString(R.string.capture_storage_error)
                    } catch (e: CancellationException) {
                        // Rethrown so that cancellation propagates instead of being reported as an
                        // item failure.
                        throw e
                    } catch (cancelled: CopyProgress.Cancelled) {
                        // A cancelled copy stops the whole loop with no message for that item. The
                        // remaining URIs are skipped, but finishShare still receives the items
                        // captured so far.
                        break
                    } catch (unusable: UnusableMedia) {
                        // Falls back to the generic storage message when messageRes has no text
                        // for the reason.
                        ctx.getString(
                            FileFailure.messageRes(unusable.reason)
                                ?: R.string.capture_storage_error,
                        )
                    } catch (nospace: NoSpaceForCopy) {
                        // The message includes the byte count from the exception, shown as a short
                        // human-readable size.
                        ctx.getString(
                            R.string.cui_no_space_for_copy,
                            Formatter.formatShortFileSize(ctx, nospace.bytes),
                        )
                    } catch (e: Exception) {
                        // Any other failure, including a store lookup that finds nothing in
                        // importShared, is logged and shown as the storage error.
                        Log.e("AppViewModel", "Cannot import shared audio", e)
                        ctx.getString(R.string.capture_storage_error)
                    }
                    // Each item's message is posted on the main thread before the next URI is
                    // copied.
                    withContext(Dispatchers.Main) { setError(failure) }
                }
            } finally {
                BatchCopy.ended(context, batch)
            }
            // Receives the IDs from admitImport in URI order; items whose copy returned null are
            // left out.
            withContext(Dispatchers.Main) { finishShare(captured) }
        }
    }

    private fun signInToOpenShare(): String = tr(
        es = "Inicia sesión para continuar. Lo que compartiste se abre al entrar.",
        en = "Sign in to continue. What you shared opens once you are in.",
    )

    fun releaseHeldShare() {
        // While signed out, nothing is released and the held items stay in place.
        if (!signedIn) return
        // Snapshotted before clearing so that shareMedia works on a copy; if nothing was held,
        // shareMedia returns at once.
        val media = heldMedia.toList()
        heldMedia.clear()
        shareMedia(media)
        heldText?.let { (text, title) ->
            heldText = null
            shareTextAsNote(text, title)
        }
    }

    // index is only invoked once the media has been copied.
    private fun importShared(uri: Uri, index: () -> CaptureUiRepository.ImportIndex): String? {
        // A null copy result leaves this item out of the batch's captured list.
        val imported = MediaImport.copyToStorage(ctx, uri) ?: return null
        // The store must already know the copied file. Only the first element of the pair found is
        // used as the session.
        val session = requireNotNull(CaptureRuntime.get(ctx).store.find(imported.file)).first
        return CaptureUiRepository.open(ctx).admitImport(
            session,
            imported.displayName,
            index(),
        ).also {
            // The usage event is recorded only after admitImport returns, tagged with the share
            // origin.
            UsageEvents.imported(
                operation = UsageEvents.media(imported.contentType, imported.displayName),
                origin = "share",
            )
        }
    }

    var sharedLink by mutableStateOf<String?>(null)

    /** Inicia el servicio de captura; si no puede lanzarse, se muestra un error. */
    fun startCapture(
        activity: ComponentActivity,
        sessionId: String? = null,
        kind: CaptureKind = CaptureKind.DICTATION,
        destination: CaptureDestination = CaptureDestination(type = "android-note"),
        options: CaptureOptions = CaptureOptions(),
    ) {
        // Refuses to start before capture is initialized or while a previous recording is still
        // saving. The specific reason goes only to TechLog; the user sees the generic start error.
        if (!captureInitialized || savingCapture) {
            val reason = if (!captureInitialized) {
                "capture not initialized"
            } else {
                "a recording is still being saved"
            }
            TechLog.w("capture", "recording not started: $reason")
            setError(ctx.getString(R.string.capture_start_error))
            return
        }
        try {
            // Any exception thrown while launching is turned into the same generic start error.
            CaptureService.startFromUserAction(activity, sessionId, kind, destination, options)
        } catch (e: Exception) {
            Log.e("AppViewModel", "Cannot launch capture service", e)
            TechLog.e("capture", "capture service not launched", e)
            setError(ctx.getString(R.string.capture_start_error))
        }
    }

    /** Envía una acción al servicio de captura. */
    fun captureCommand(action: String) {
        try {
            // The action string is sent unchecked to CaptureService. A failed start is logged and
            // shown as the capture start error.
            ctx.startService(
                Intent(ctx, CaptureService::class.java).setAction(action),
            )
        } catch (e: Exception) {
            Log.e("AppViewModel", "Cannot control capture service", e)
            setError(ctx.getString(R.string.capture_start_error))
        }
    }

    fun selectCapture(id: String?) {
        setCaptureSessionId(id)
    }

    fun recoverCapture(id: String, keep: Boolean) {
        // Both a bound runtime and an owner are required; otherwise the call returns silently.
        val runtime = captureRuntime ?: return
        val owner = captureOwner.value ?: return
        // Recovery runs in viewModelScope and is cancelled along with the ViewModel.
        viewModelScope.launch {
            recoverCaptureSession(keep, id, owner, runtime)
        }
    }

    // Notes are written for the capturing owner, and only while it is still the active owner.
    private fun noteWriter(store: CaptureStore, owner: String): CaptureNoteWriter = CaptureNoteWriter(
        store = store,
        owner = { owner.takeIf { CaptureRuntime.owner(ctx) == it } },
        publish = { payload, captureOwner ->
            NotesRepository.createNote(
                context = ctx,
                title = payload.title,
                text = payload.text,
                source = payload.source,
                requestId = payload.requestId,
                owner = captureOwner,
            )
        },
    )

    fun dismissError() {
        setError(null)
    }

    fun dismissLoginError() {
        setLoginError(null)
    }

    // Purge time of a pending account deletion, or null.
    var pendingDeletionAt by mutableStateOf<Long?>(null)
        private set

    var keepingAccount by mutableStateOf(false)
        private set

    var deletionPurging by mutableStateOf(false)
        private set

    fun refreshAccountDeletion() {
        if (!signedIn) {
            // Signing out clears only the purge time; keepingAccount and deletionPurging keep
            // their values.
            pendingDeletionAt = null
            return
        }
        viewModelScope.launch {
            // The status is fetched on the IO dispatcher, while the results are applied back on
            // viewModelScope's dispatcher.
            runCatching { withContext(Dispatchers.IO) { fetchDeletionStatus() } }
                .onSuccess { status ->
                    pendingDeletionAt = status.optLong("purgeAt", 0L).takeIf { it > 0L }
                    // Defaults to false when the purging flag is absent.
                    deletionPurging = status.optBoolean("purging", false)
                }
                .onFailure { e ->
                    TechLog.e("account", "deletion status unavailable", e)
                    // Offline failures stay silent.
                    if (e !is IOException) {
                        // Only failures that are not IOException reach the user, as
                        // account_status_failed; every failure is logged.
                        setError(ctx.getString(
                            R.string.account_status_failed,
                        ))
                    }
                }
        }
    }

}
