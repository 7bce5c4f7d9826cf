/*
 * Runs the meeting room screen and settles a recording cut off from an earlier meeting.
 * cutRecording reads the last meeting's session and asks RecentsReentry whether it was
 * interrupted; reenterCut and keepCut then send it on to its note, and saveStranded does the same
 * on exit through finishCut. onItsWay is shared by the reading and exit paths to tell whether
 * delivery is already done or under way. Notes that would be lost are kept as drafts through
 * keepOrphanNotes and keepNotes. Store work in reenterCut and keepCut runs on Dispatchers.IO, and
 * in saveStranded on a background thread.
 */
package com.alrerix.android.meeting

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.lifecycle.lifecycleScope
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.MeetingNoteMarks
import com.alrerix.android.diagnostics.BackgroundWork
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.AppSettings
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.AlrerixTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MeetingRoomActivity : ComponentActivity() {
    /**
     * Must be assigned before cutRecording, keepOrphanNotes or keepNotes run; reading a lateinit
     * before assignment throws UninitializedPropertyAccessException.
     */
    private lateinit var link: MeetingLink

    /**
     * When null, saveStranded does nothing; when set and recordingEnded is false, keepOrphanNotes
     * treats the meeting as still awaiting a decision.
     */
    private var recordingId: String? = null

    private var interrupted: String? = null
    /**
     * Passed to RecentsReentry.orphanNotes as the permanent copy of the notes.
     */
    private var notesSaved: String? = null

    /** What RecentsReentry makes of the last meeting's recording; null when the store can't be read. */
    private suspend fun cutRecording(): String? {
        return try {
            val runtime = CaptureRuntime.initialize(this)
            val reading = LastMeeting.read(this)
            val sessionId = reading?.sessionId
            // runCatching turns a missing or unreadable session into a null state instead of
            // failing the whole read; with no sessionId the store is not queried.
            val session = sessionId?.let { runCatching { runtime.store.get(it) }.getOrNull() }
            // recordedSaved is false when there is no sessionId, so onItsWay is never called with
            // null.
            RecentsReentry.interrupted(
                reading,
                link.url,
                liveSession = CaptureService.state.value.sessionId,
                recordedState = session?.state,
                recordedSaved = sessionId != null && onItsWay(sessionId),
            )
        } catch (error: Exception) {
            // Any exception, including one from CaptureRuntime.initialize, ends as null, the
            // "store can't be read" result.
            TechLog.e("meeting", "cut recording not read", error)
            null
        }
    }

    /** Whether this id is a row whose delivery has either finished or is finishing itself. */
    private fun onItsWay(id: String): Boolean {
        val ui = CaptureUiRepository.open(this)
        val row = ui.local.dao.row(id)
        // optString returns an empty string for a missing key, so metadata without deliveredNote
        // falls through. JSONObject throws if metadata is not valid JSON.
        if (row != null && JSONObject(row.metadata).optString("deliveredNote").isNotBlank()) {
            return true
        }
        // Any transcribe operation not in "failed" counts, so a queued one gives true while a lone
        // failed one gives false.
        return ui.local.dao.operations(id).any {
            it.command == "transcribe" && it.state != "failed"
        }
    }

    // On exit, a recording this screen no longer shares with the live service is checked on a
    // background thread and, when left stranded, sent on to its transcription.
    private fun saveStranded(audioOnly: Boolean) {
        val saved = recordingId
        // Skips audio-only recordings and a session the live service still owns, since that one is
        // not stranded.
        if (saved == null || audioOnly || CaptureService.state.value.sessionId == saved) return
        BackgroundWork.thread(
            applicationContext,
            "meeting",
            "alrerix-meeting-exit",
            {
                tr(
                    "Lo grabado en la reunión está a salvo en Grabaciones. " +
                        "Transcríbelo desde ahí.",
                    "What was recorded in the meeting is safe in Recordings. " +
                        "Transcribe it from there.",
                )
            },
        ) {
            // A failed read leaves the state and pause reason null for strandedAtExit.
            val id = runCatching {
                CaptureRuntime.get(this@MeetingRoomActivity).store.get(saved)
            }.getOrNull()
            // Reads the live session again on the background thread, since it may have changed
            // after the guard above.
            if (
                RecentsReentry.strandedAtExit(
                    recordingId = saved,
                    liveSession = CaptureService.state.value.sessionId,
                    audioOnly = audioOnly,
                    recordedState = id?.state,
                    recordedPauseReason = id?.pauseReason,
                    recordedSaved = onItsWay(saved),
                )
            ) {
                // Passes no note, so finishCut adds no "note" key.
                finishCut(saved, stranded = null)
            }
        }
    }

    /** Asks the window for its 60 Hz mode; a refusal is only logged. */
    private fun calmScreen() {
        try {
            val requested = MeetingDisplay.calm(window)
            // A false result is not logged; only a thrown RuntimeException is.
            if (requested) {
                TechLog.i("meeting", "screen asked for its 60 Hz mode")
            }
        } catch (error: RuntimeException) {
            TechLog.w("meeting", "screen pace not set", error)
        }
    }

    /** Keeps notes that RecentsReentry says would otherwise be lost as a draft note. */
    private fun keepOrphanNotes() {
        // A null result means there is nothing to keep, and no draft is written.
        val keep = RecentsReentry.orphanNotes(
            awaitingDecision = recordingId != null && !recordingEnded,
            current = notes,
            permanent = notesSaved,
        ) ?: return
        val invited = link
        keepNotes(keep, invited.platform)
    }

    /** Hands notes to the drafts store under this meeting's link. */
    private fun keepNotes(text: String, platform: MeetingPlatform) {
        MeetingDraft.toNote(
            app = applicationContext,
            url = link.url,
            text = text,
            platform = platform,
        )
    }

    /** Continues the transcription of a cut recording, with the summary choice and an optional note. */
    private fun finishCut(id: String, stranded: String?) {
        val ui = CaptureUiRepository.open(this)
        val session = CaptureRuntime.get(this).store.get(id)
        // When finishPayload yields null, the payload starts as {"deliver": true}.
        val finish = CaptureService.finishPayload(session) ?: JSONObject().put("deliver", true)
        // A choice recorded against this exact id wins over the app's summary setting.
        val chosen = MeetingChoices.forSession(this, id)
        if (chosen != null) {
            // When applyTo returns null, the app's summary setting is used, the same as when no
            // choice exists.
            if (MeetingChoices.applyTo(finish, chosen, translateDeclined = false) == null) {
                finish.put("summary", AppSettings.meetingSummary)
            }
        } else {
            finish.put("summary", AppSettings.meetingSummary)
        }
        // Only reenterCut-style callers with a note set it; saveStranded passes null.
        if (stranded != null) finish.put("note", stranded)
        ui.continueTranscription(id, finish)
    }

    /** Sends the cut recording to its note, then starts the room again on that note. */
    private fun reenterCut(id: String) {
        // The notice is dropped before the work starts, so it stays dropped even when the send
        // fails.
        drop(RoomNotice.DESDE_RECIENTES)
        lifecycleScope.launch {
            // On failure the user is told the audio is safe in Recordings and carried becomes
            // null, so the room still restarts, only without the note extras.
            val carried = try {
                withContext(Dispatchers.IO) { reenterCutNote(applicationContext, id) }
            } catch (error: Exception) {
                TechLog.e("meeting", "cut recording not sent to its note", error)
                InAppNotices.show(
                    tr(
                        "Lo grabado antes está a salvo en Grabaciones. " +
                            "Transcríbelo desde ahí.",
                        "What was recorded before is safe in Recordings. " +
                            "Transcribe it from there.",
                    ),
                    long = true,
                )
                null
            }
            if (carried != null) {
                // Set before begin so the restored room finds the carried note in its intent.
                intent.putExtra("meeting_note", carried).putExtra("meeting_reentry", true)
                noteFixed = true
                MeetingNoteMarks.reentering(this@MeetingRoomActivity, carried)
            }
            begin(restored = true)
        }
    }

    /** Sends the cut recording to its note, then closes the meeting. */
    private fun keepCut(id: String) {
        drop(RoomNotice.DESDE_RECIENTES)
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) { keepCutNote(applicationContext, id) }
            } catch (error: Exception) {
                TechLog.e("meeting", "cut recording not sent to its note", error)
                InAppNotices.show(
                    tr(
                        "Lo grabado antes está a salvo en Grabaciones. " +
                            "Transcríbelo desde ahí.",
                        "What was recorded before is safe in Recordings. " +
                            "Transcribe it from there.",
                    ),
                    long = true,
                )
            }
            // Runs after a failure too, once the notice is shown.
            closeMeeting(true)
        }
    }

    /**
     * Wraps roomContent in the app theme.
     */
    @Composable
    private fun Room() {
        AlrerixTheme {
            roomContent(this)
        }
    }
}
