/*
 * Holds screen state for notes, local recordings, capture sessions and shared text, and runs their
 * disk and network work on viewModelScope. Before launching, each async action reads the current
 * owner or noteGeneration. Load and save results are then applied only while that owner is still
 * current, so work started under another account does not update this one. Network, session and
 * server failures all go through report, which turns them into error text. Export, speech and
 * library text are handed to helper functions, and export gets getter and setter lambdas so it
 * always works on the current state.
 */
package com.alrerix.android.ui

import android.app.Application
import android.util.Log
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.R
import com.alrerix.android.audio.LocalRecordings
import com.alrerix.android.capture.CapturePreview
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.i18n.ServerErrors
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.Note
import com.alrerix.android.net.SessionManager
import com.alrerix.android.net.SpeechPlayer
import com.alrerix.android.net.TranslateClient
import com.alrerix.android.net.UsageEvents
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Snapshot list, so Compose redraws on change, and the only source noteTitleOf searches.
     */
    private val notes = mutableStateListOf<Note>()
    /**
     * Read when note work is scheduled and passed to the launched body along with the rest of the
     * request.
     */
    private var noteGeneration = 0L
    /**
     * Replaced as a whole by loadRecordings, holding only recordings whose owner matches the
     * current owner.
     */
    val recordings = mutableStateListOf<LocalRecordings.Recording>()
    /**
     * Kept so that starting a new load cancels the running one; without it a slower older load
     * could overwrite a newer list.
     */
    private var recordingsLoadJob: Job? = null
    /**
     * Owner of the current capture; viewModelSaveDictation does nothing while it is null.
     */
    private val captureOwner = MutableStateFlow<String?>(null)
    private val captures = mutableStateListOf<CapturePreview>()
    private var captureRuntime: CaptureRuntime? = null
    /**
     * Text and optional title from a share made while signed out. A second signed-out share
     * replaces the first, so at most one is held.
     */
    private var heldText: Pair<String, String?>? = null

    // -- Note export ----------------------------------------------------------

    /** Trimmed title of the note with [id], or an empty string when there is none. */
    private fun noteTitleOf(id: String): String =
        notes.firstOrNull { it.id == id }?.title?.trim() ?: ""

    /** Begin exporting one note. */
    fun openNoteExport(id: String) {
        // Replaces any export already in progress with a fresh state built for this note.
        export = ExportState(request = noteExportRequest(id))
    }

    /** Run the current export in [format], sharing the result when [share] is set. */
    fun runExport(format: ExportFormat, share: Boolean) {
        // The lambdas let the helper read the latest export state and write updates back, instead
        // of holding its own copy.
        runExportFormat(ctx, viewModelScope, { export }, { export = it }, format, share)
    }

    /**
     * Load the bodies of several notes, then hand their joined text to [onReady].
     */
    fun libraryNotesText(
        ids: List<String>,
        each: Int = Int.MAX_VALUE,
        onFailure: ((LibraryDownload) -> Unit)? = null,
        onReady: (String) -> Unit,
    ) {
        // The generation is read inside the callback, so it is the value current once the bodies
        // are loaded, not when the call was made.
        withBodies(ids, onFailure = onFailure) {
            val generation = noteGeneration
            viewModelScope.launch {
                libraryNotesTextBody(generation, onReady, ids, each)
            }
        }
    }

    /**
     * Read text aloud. A failure is shown as an error; a success records the
     * first use of read-aloud.
     */
    fun speak(text: String) {
        viewModelScope.launch {
            // The speech request runs on the IO dispatcher, and the result is handled back on
            // viewModelScope's main dispatcher, where setError is called.
            val result = withContext(Dispatchers.IO) { speechResultFor(text) }
            if (result is SpeechPlayer.Result.Failure) {
                setError(result.message)
            } else {
                UsageEvents.firstUse("read_aloud")
            }
        }
    }

    // -- Local recordings -----------------------------------------------------

    fun loadRecordings() {
        // Read before the load starts and compared after it ends; if the account changed
        // meanwhile, the loaded list is discarded.
        val owner = CaptureRuntime.owner(ctx)
        recordingsLoadJob?.cancel()
        recordingsLoadJob = viewModelScope.launch {
            try {
                val loaded = withContext(Dispatchers.IO) { recordingListFor() }
                if (CaptureRuntime.owner(ctx) != owner) return@launch
                recordings.clear()
                recordings.addAll(loaded.filter { it.owner == owner })
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                report(e)
            }
        }
    }

    // -- Text handoffs --------------------------------------------------------

    /**
     * Save shared text as a note. Signed-out text is held until sign-in.
     */
    fun shareTextAsNote(text: String, title: String? = null) {
        // The text is kept in heldText instead of saved, and the person is asked to sign in.
        if (!signedIn) {
            heldText = text to title
            setError(signInToOpenShare())
            return
        }
        // Without a current owner the share is dropped with no error.
        val owner = CaptureRuntime.owner(ctx) ?: return
        val generation = noteGeneration
        viewModelScope.launch {
            shareTextAsNoteBody(generation, title, text, owner)
        }
    }

    /**
     * Save the session's accumulated durable transcript.
     *
     * The saving flag is released in `finally`, so a failure never leaves
     * "Save as note" disabled.
     */
    fun viewModelSaveDictation(translateTo: String?, onDone: () -> Unit = {}) {
        val id = captureSessionId ?: return
        val runtime = captureRuntime ?: return
        val owner = captureOwner.value ?: return
        // Stops a second tap from starting a parallel save of the same session.
        if (savingCapture) return
        savingCapture = true
        viewModelScope.launch {
            try {
                // The transform runs on the transcript text before it is stored. A failed
                // translation throws, which lands in the generic catch and shows
                // capture_save_error.
                noteWriter(runtime.store, owner).save(id, ctx.getString(R.string.capture_note_title)) {
                    translateSavedText(translateTo, it)
                }
                // If the account changed during the save, the note list is not reloaded, the
                // session id is kept and onDone is not called.
                if (CaptureRuntime.owner(ctx) == owner) {
                    loadNotes()
                    captureSessionId = null
                    onDone()
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Cannot save durable transcript", e)
                setError(ctx.getString(R.string.capture_save_error))
            } finally {
                savingCapture = false
            }
        }
    }

    /**
     * Translate [text] when [translateTo] asks for it, returning it untouched
     * otherwise.
     *
     * @throws IllegalStateException when a requested translation fails.
     */
    private fun translateSavedText(translateTo: String?, text: String): String {
        // A null language means no translation was asked for, so the text is returned as it is.
        if (translateTo == null) {
            return text
        }
        return when (val result = TranslateClient.translate(ctx, text, translateTo)) {
            is TranslateClient.Result.Success -> result.text
            is TranslateClient.Result.Failure -> error(result.message.toString())
        }
    }

    /** Turn a capture/publish exception into UI text, using the server's own message when known. */
    private fun report(e: Exception) {
        // An expired session goes to the session handler and shows no error text.
        if (e is SessionManager.SessionExpiredException) {
            handleSessionExpired()
            return
        }
        setError(
            when {
                e is ApiClient.NotSignedInException ||
                    e is ConvexClient.NotSignedInException ->
                    tr("Inicia sesión para continuar", "Sign in to continue")
                // A server message, when there is one, gets the HTTP code in front of it. For
                // example, code 429 gives "Error 429: " followed by that message.
                e is ApiClient.ApiException -> serverMessageForPerson(e)?.let { "Error ${e.code}: $it" }
                    ?: tr("Algo salió mal. Inténtalo de nuevo.", "Something went wrong. Try again.")
                // Tries the localized server error first, then the server's raw message, then the
                // generic text.
                e is ConvexClient.ConvexException ->
                    ServerErrors.text(e) ?: serverMessageForPerson(e)
                        ?: tr("Algo salió mal. Inténtalo de nuevo.", "Something went wrong. Try again.")
                // A missing message becomes an empty error text.
                e is SessionManager.SessionUnreachableException -> e.message.orEmpty()
                e is UnknownHostException ||
                    e is ConnectException ||
                    e is SocketTimeoutException -> {
                    // The offline case is also written to TechLog under the "network" tag.
                    ctx.getString(R.string.app_no_connection).also {
                        TechLog.e("network", "offline", e)
                    }
                }
                else -> e.message ?: "Error inesperado"
            },
        )
    }

    companion object {
        private const val TAG = "AppViewModel"

        /** Sign-out summary: pending [changes], captures not yet uploaded, and whether one is running. */
        internal fun signOutState(
            changes: Int,
            captures: List<CaptureState>,
            capturing: Boolean,
        ): SignOutState = SignOutState(
            changes,
            captures.count {
                // These four states count as captures still to upload. For example, SAVED, ERROR
                // and TRANSCRIBING give a count of 3.
                it == CaptureState.SAVED ||
                    it == CaptureState.PENDING_UPLOAD ||
                    it == CaptureState.TRANSCRIBING ||
                    it == CaptureState.ERROR
            },
            capturing,
        )
    }
}
