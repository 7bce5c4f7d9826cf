/*
 * Turns a live meeting state into one status line; the branches are tried from top to bottom and
 * the first true one wins, so earlier conditions hide later ones.
 */
@file:JvmName("MeetingBusKt")

package com.alrerix.android.meeting

import com.alrerix.android.flows.tr

/** One line saying what is being recorded right now. */
fun meetingTruth(m: MeetingLive): String = when {
    !m.inside && !m.recording -> tr("Sin grabar todavía", "Not recording yet")
    m.recordingEnded -> tr("Ya no se graba", "No longer recording")
    // Only reached while recording has not ended; any platform other than MEET is shown as Zoom.
    m.audioConnecting -> {
        val app = if (m.platform == MeetingPlatform.MEET) "Meet" else "Zoom"
        tr("Esperando el audio de {0}", "Waiting for {0} audio", app)
    }

    m.checking -> tr("Comprobando el audio", "Checking the audio")
    m.paused -> tr("En pausa · la reunión sigue", "Paused · the meeting goes on")
    m.audioLeft -> tr("Sin grabar a nadie", "Recording no one")
    // Reached only when the meeting is entered but not recording, because the first branch already
    // took the case where neither holds.
    !m.recording -> tr("Sin grabar", "Not recording")
    m.noAudio -> tr("Grabando · no llega audio", "Recording · no audio arrives")
    m.othersLost -> tr("Grabando · solo tu micrófono", "Recording · only your microphone")
    m.listenOnly -> tr("Grabando · lo que se oye", "Recording · what is heard")
    // Mic problems outrank missing live text: recording with both micMuted and noLiveText set
    // shows the only-the-others line.
    m.micMuted || m.micDenied -> tr("Grabando · solo a los demás", "Recording · only the others")
    m.micTaken -> tr("Grabando · sin tu micrófono", "Recording · without your microphone")
    m.micSilent -> tr("Grabando · tu micrófono sin sonido", "Recording · your microphone has no sound")
    m.noLiveText -> tr("Grabando · sin texto en vivo", "Recording · no live text")
    else -> tr("Grabando · los demás y tu voz", "Recording · the others and you")
}
