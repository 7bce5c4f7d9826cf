/*
 * Decides what to do about a session that was cut off when the user comes back to the app. It
 * checks whether a saved session should be offered for re-entry, whether a paused video recording
 * was left behind, and which notes would otherwise be lost. It also turns the user's dialog choice
 * into an answer. Every input comes from the caller, and the functions keep no state.
 */
package com.alrerix.android.meeting

import com.alrerix.android.capture.CaptureAlerts
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.PauseReason

object RecentsReentry {
  /** Capture states in which a session counts as cut off. */
  private val CUT = setOf(CaptureState.RECORDING, CaptureState.PAUSED, CaptureState.SAVED)

  /** The saved session id for [url] when that session differs from the
   *  service's current one and was cut off unfinished, or null. */
  fun interrupted(
    saved: LastMeeting.Saved?,
    url: String,
    serviceSession: String?,
    state: CaptureState?,
    finished: Boolean,
  ): String? = saved?.takeIf { it.url == url }?.sessionId?.takeIf {
    // For example, with saved id "a", service session "b", state PAUSED and finished false, the
    // result is "a". If the service session is "a", the result is null.
    it != serviceSession && state in CUT && !finished
  }

  /** True when an unfinished video recording other than the service's
   *  current session is paused for a reason the user did not request. */
  fun strandedAtExit(
    recordingId: String?,
    serviceSession: String?,
    audioOnly: Boolean,
    state: CaptureState?,
    reason: PauseReason?,
    finished: Boolean,
  ): Boolean = recordingId != null && recordingId != serviceSession &&
    !audioOnly && state == CaptureState.PAUSED &&
    CaptureAlerts.unrequested(reason) && !finished

  /** The trimmed notes when they were not carried, are not blank and
   *  differ from [saved], or null. */
  fun orphanNotes(carried: Boolean, notes: String, saved: String = ""): String? {
    val trimmed = notes.trim()
    // The check against saved compares both trimmed. So notes "hi " with saved "hi" return
    // null.
    return if (!carried && trimmed.isNotEmpty() && trimmed != saved.trim()) trimmed else null
  }

  /** Button 0 re-enters; any other choice or a dismissal is NOT_NOW. */
  fun answer(index: Int?): Answer = when (index) {
    // A null index, meaning the dialog was dismissed, falls to else.
    0 -> Answer.REENTER
    else -> Answer.NOT_NOW
  }

  enum class Answer { REENTER, NOT_NOW }
}
