/*
 * Reads dictated text from the capture store and folds it into a text field. heard wraps text so
 * that a failed read becomes a logged warning, a notice to the user and null. outcome puts a
 * session into exactly one stage. merge is called on each update with the inserted value it
 * returned last time, so only newly heard text is appended.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.ChunkState
import com.alrerix.android.capture.PauseReason
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.DirectDictation
import com.alrerix.android.permissions.rememberGuidedCapturePermission
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reading the result of an Assistant dictation from the capture store.
 */
object AssistantDictation {
    /** Joins the trimmed, non-blank chunk texts in the order the store returns them. */
    fun text(store: CaptureStore, session: CaptureSession): String =
        store.orderedResults(session.id, session.owner)
            .map { (_, chunkText) -> chunkText.trim() }
            .filter { it.isNotBlank() }
            .joinToString(" ")

    /**
     * The session's text for the field, or `null` once that text cannot be read; in that
     * case the user is told through [tell].
     */
    fun heard(store: CaptureStore, session: CaptureSession, tell: (String) -> Unit): String? =
        try {
            text(store, session)
        } catch (error: Exception) {
            TechLog.w("assistant", "Dictated text not read", error)
            tell(unreadableNotice())
            null
        }

    fun unreadableNotice(): String = tr(
        "No se pudo leer el texto del dictado. El audio quedó en Grabaciones.",
        "The dictation text could not be read. The audio is in Recordings.",
    )

    /** Where a dictation stands. */
    enum class Outcome { RECORDING, TRANSCRIBING, DONE, WAITS_FOR_NETWORK, CANCELLED }

    /**
     * The checks run in order, so a cancelled session reports CANCELLED even while recording, and
     * fully completed chunks report DONE despite any issue.
     */
    fun outcome(session: CaptureSession, recording: Boolean): Outcome = when {
        // The owner pressed cancel: nothing is transcribed, and nothing will be.
        session.pauseReason == PauseReason.CANCELLED -> Outcome.CANCELLED
        recording || session.state == CaptureState.RECORDING -> Outcome.RECORDING
        // An empty chunk list is never DONE, so a session without chunks falls through to the
        // issue checks or TRANSCRIBING.
        session.chunks.isNotEmpty() && session.chunks.all { it.state == ChunkState.COMPLETED } ->
            Outcome.DONE
        // An issue on the session or on any chunk means the audio is waiting to be retried.
        session.issue != null -> Outcome.WAITS_FOR_NETWORK
        session.chunks.any { it.issue != null } -> Outcome.WAITS_FOR_NETWORK
        else -> Outcome.TRANSCRIBING
    }

    /**
     * Fold freshly transcribed text into the field without clobbering anything typed.
     * [draft] is what the field holds, [inserted] is what was appended from the previous
     * update, and [heard] is the text transcribed so far.
     */
    fun merge(draft: String, inserted: String, heard: String): Pair<String, String> {
        // Either nothing new was heard or heard no longer extends what was inserted, so the field
        // and marker stay as they were; for example, inserted "hola" with heard "hol" returns the
        // draft unchanged.
        if (heard.length <= inserted.length || !heard.startsWith(inserted)) {
            return draft to inserted
        }
        val suffix = heard.substring(inserted.length).trim()
        // A draft of "Hi " with suffix "there" gives "Hi there"; a blank draft is replaced by the
        // suffix alone.
        val merged = if (draft.isBlank()) suffix else "${draft.trimEnd()} $suffix"
        // heard becomes the new marker, so the next call appends only what follows it.
        return merged to heard
    }
}

/*
 * Provides the Assistant composer's dictation button, which starts a capture through
 * CaptureService and feeds its transcript into the draft. A tap while idle sets a starting flag;
 * an effect then adopts the service's next session id as this button's take. While a take id is
 * held, the button watches the capture store's session list, reads recognised text off the main
 * thread, and merges only the new part into the draft. Take id, starting flag, inserted text and
 * the id of the last unread-text notice are all saveable, so a take survives recreation until its
 * outcome ends it.
 */
/**
 * The Assistant's microphone: starts a dictation session on tap and shows
 * it as a stop button while this button's own take is working. The
 * transcript reaches the draft through [AssistantDictation.merge].
 */
@Composable
internal fun AssistantDictateButton(
    draft: String,
    onDraft: (String) -> Unit,
    button: @Composable (icon: String, name: String, working: Boolean, onClick: () -> Unit) -> Unit,
) {
    val context = LocalContext.current
    LiveDictationReady("assistant")
    val service by CaptureService.state.collectAsState()
    // The one take this button started, identified by session id and kept
    // across recreation.
    var sessionId by rememberSaveable { mutableStateOf<String?>(null) }
    // True between a successful start call and the moment the service reports a session id, or
    // until the user abandons the start.
    var starting by rememberSaveable { mutableStateOf(false) }
    // Text of this take already placed in the draft, passed to merge so only newer recognition is
    // added; cleared on each new start.
    var inserted by rememberSaveable { mutableStateOf("") }
    // Session id whose unreadable-text notice was already shown, so each take raises that notice
    // at most once.
    var toldUnread by rememberSaveable { mutableStateOf<String?>(null) }
    // The effect below reads the latest draft through this instead of the value captured when it
    // launched.
    val currentDraft by rememberUpdatedState(draft)
    val takeId = sessionId

    val startTake: () -> Unit = {
        try {
            // Walk the context wrappers up to the hosting activity.
            val activity = generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                .filterIsInstance<ComponentActivity>()
                .first()
            CaptureService.startFromUserAction(
                activity,
                kind = CaptureKind.DICTATION,
                destination = CaptureDestination(insertionAnchor = "assistant-draft"),
            )
            starting = true
            inserted = ""
        } catch (error: Exception) {
            TechLog.w("assistant", "Dictation into the composer did not start", error)
            InAppNotices.show(context.getString(R.string.capture_start_error), error = true)
        }
    }
    val startSafely = rememberGuidedCapturePermission(startTake)
    // Any session id the service reports while starting is true is taken as this button's take.
    // Clearing starting here means a later session from another source is not adopted.
    LaunchedEffect(service.sessionId, starting) {
        if (starting && service.sessionId != null) {
            sessionId = service.sessionId
            starting = false
        }
    }
    // True only while the service's current session is this button's take; another capture never
    // counts.
    val recording = takeId != null && service.sessionId == takeId

    // Follow the take and place only new recognition into the draft.
    if (takeId != null) {
        val store = remember(context) { CaptureRuntime.get(context).store }
        val completion by store.sessions.collectAsState()
        val session = completion.firstOrNull { it.id == takeId }
        // Restarts whenever the store emits a changed session or recording flips, so the final
        // text is merged after the service stops.
        LaunchedEffect(session, recording) {
            val current = session ?: return@LaunchedEffect
            var notice: String? = null
            // The read runs on the IO dispatcher. A null result means nothing to place yet, and
            // the callback may supply a notice explaining why.
            val heard = withContext(Dispatchers.IO) {
                AssistantDictation.heard(store, current) { notice = it }
            }
            if (heard == null) {
                if (toldUnread != current.id) {
                    notice?.let { text ->
                        toldUnread = current.id
                        InAppNotices.show(text, error = true)
                    }
                }
                // With no text, the outcome is not checked, so the take stays followed and a later
                // session update can still place text.
                return@LaunchedEffect
            }
            val (newDraft, newInserted) =
                AssistantDictation.merge(currentDraft, inserted, heard)
            // The draft is only rewritten and the session marked when merge actually extends the
            // inserted text, so repeated emissions leave the user's edits alone.
            if (newInserted != inserted) {
                inserted = newInserted
                onDraft(newDraft)
                DirectDictation.get(context).mark(current.id, "insertado")
            }
            // Any other outcome keeps the take id, so the button keeps following it.
            when (AssistantDictation.outcome(current, recording)) {
                AssistantDictation.Outcome.DONE -> sessionId = null
                AssistantDictation.Outcome.CANCELLED -> {
                    // The take was cancelled: stop taking its text.
                    sessionId = null
                    InAppNotices.show(tr(
                        "Dictado cancelado. El audio quedó en Grabaciones.",
                        "Dictation cancelled. The audio is in Recordings.",
                    ))
                }
                AssistantDictation.Outcome.WAITS_FOR_NETWORK -> {
                    // Nothing is placed as text now; the draft stays free.
                    sessionId = null
                    InAppNotices.show(
                        tr(
                            "El audio quedó en Grabaciones. El texto se transcribe cuando vuelva la red.",
                            "The audio is in Recordings. The text is transcribed when the network is back.",
                        ),
                        error = true,
                    )
                }
                else -> Unit
            }
        }
    }

    // Only this button's own take counts as working: another capture running
    // in the service hides the Assistant microphone.
    if (takeId != null || starting || service.sessionId == null) {
        // Working covers both the starting phase and the recording phase, so the stop icon appears
        // right after a tap.
        val working = starting || recording
        button(
            if (working) "stop_circle" else "mic",
            when {
                working -> tr("Detener dictado", "Stop dictating")
                else -> tr("Dictar", "Dictate")
            },
            working,
        ) {
            when {
                !working -> startSafely()
                else -> try {
                    // Still starting: dropping starting abandons it, so the adoption effect ignores
                    // the session that may arrive later; the capture already started is stopped too.
                    if (takeId == null) starting = false
                    // Stopping goes through a service intent rather than clearing local state; the
                    // take id is cleared only once the outcome is DONE, CANCELLED or
                    // WAITS_FOR_NETWORK.
                    context.startService(
                        Intent(context, CaptureService::class.java)
                            .setAction("com.alrerix.android.capture.STOP"),
                    )
                } catch (error: Exception) {
                    TechLog.w("assistant", "Dictation into the composer did not stop", error)
                    InAppNotices.show(context.getString(R.string.capture_start_error), error = true)
                }
            }
        }
    }
}
