/*
 * Turns the open meeting page into an AssistantMeeting and finds the note that the running call's
 * transcript is going into. Both paths read shared state from MeetingBus, VirtualMeeting and
 * CaptureService. Note lookup tries the per-session choice first and then LastMeeting.
 */
package com.alrerix.android.meeting

import android.content.Context
import com.alrerix.android.assistant.AssistantMeeting
import com.alrerix.android.assistant.MeetingReference
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState

/** Current meeting, shaped for the assistant. */
object MeetingForAssistant {

    /**
     * When there is a capture session it sets the key, so session "abc" gives "meeting:abc".
     * Without one, the link URL is used.
     */
    fun key(link: MeetingLink, session: String?): String =
        "meeting:" + (session ?: link.url)

    fun now(context: Context): AssistantMeeting? {
        val live = MeetingBus.state.value
        val link = VirtualMeeting.link
        // There is no assistant meeting unless a page is open and a link is known.
        if (!live.open || link == null) return null
        return of(link, MeetingBus.liveText.value, note(context), CaptureService.state.value.sessionId)
    }

    internal fun of(
        link: MeetingLink,
        text: MeetingTextNow,
        noteId: String?,
        session: String? = null,
    ): AssistantMeeting {
        // Any platform other than Zoom is labelled Google Meet.
        val platformName =
            if (link.platform == MeetingPlatform.ZOOM) "Zoom" else "Google Meet"
        val turns = text.turns.map {
            MeetingReference.Turn(it.mine, it.text, it.at, it.translated)
        }
        return AssistantMeeting(
            key = key(link, session),
            title = CaptureService.meetingName(link.platform),
            reference = MeetingReference.build(platformName, turns, text.line, text.cut),
            noteId = noteId,
        )
    }

    private fun note(context: Context): String? {
        // Without a running capture session there is no note to look up.
        val session = CaptureService.state.value.sessionId ?: return null
        val recorded = MeetingChoices.forSession(context, session)
            ?.optString("note")
            ?.takeIf { it.isNotBlank() }
        // A blank recorded note counts as none. LastMeeting is used only when its session matches
        // the current one.
        if (recorded != null) return recorded
        val last = LastMeeting.read(context)
        return if (last?.sessionId == session) last.noteId else null
    }

    /** Note the running call's transcript is landing in right now. */
    fun recordingNote(context: Context): String? {
        val capture = CaptureService.state.value.sessionId?.let {
            // A store lookup that throws is treated as no capture session.
            runCatching {
                CaptureRuntime.get(context).store.get(it)
            }.getOrNull()
        }
        return recordingNote(MeetingBus.state.value, { MeetingForAssistant.note(context) }, capture)
    }

    /** Core of [recordingNote], without an Android Context. */
    internal fun recordingNote(
        live: MeetingLive,
        pageNote: () -> String?,
        capture: CaptureSession?,
    ): String? {
        // The page's note is used only while the page is open and recording. Otherwise a meeting
        // capture that is recording or paused supplies its destination note, and a blank id gives
        // null.
        if (live.open && live.recording) pageNote()?.let { return it }
        val meeting = capture
            ?.takeIf {
                it.kind == CaptureKind.MEETING &&
                    (it.state == CaptureState.RECORDING ||
                        it.state == CaptureState.PAUSED)
            }
        return meeting?.destination?.noteId?.takeIf { it.isNotBlank() }
    }
}
