/*
 * Draws two voice meters for a meeting room, one for the other participants and one for the user's
 * microphone. Each takes its level from RoomLevels when one is provided through the composition,
 * and from the model otherwise. It then hands an icon, level, colour, dimmed flag, bar count,
 * optional label and status to VoiceMeter. micMeterTruth decides both the mic's colour and its
 * status, so the two always agree.
 */
package com.alrerix.android.meeting

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.et
import com.alrerix.android.ui.localNotesPalette

/**
 * Defaults to null, so meters use the model's levels unless a caller provides RoomLevels.
 */
private val LocalRoomLevels: ProvidableCompositionLocal<RoomLevels?> = staticCompositionLocalOf { null }

/**
 * Returns heard and its status text. Before entry, heard is a level threshold, so 0.15 is not
 * heard and 0.2 is. After entry, it comes only from the live flags.
 */
fun micMeterTruth(live: MeetingLive, beforeEntry: Boolean = false, level: Float = 0f): Pair<Boolean, String> {
    val heard = !live.micMuted && !live.micDenied &&
        (if (beforeEntry) level >= 0.2f else live.recording && !live.micTaken && live.micLive)
    // Muted is checked before denied. The unknown text shows only when the mic is not heard.
    val status = when {
        live.micMuted -> tr("Tu micrófono está silenciado", "Your microphone is muted")
        live.micDenied -> tr("Sin permiso de micrófono", "No microphone permission")
        heard -> tr("Tu micrófono capta sonido", "Your microphone picks up sound")
        live.micUnknown -> tr(
            "No se pudo leer si tu micrófono está encendido en la reunión",
            "Could not read whether your microphone is on in the meeting",
        )
        else -> tr("Tu micrófono no capta sonido ahora", "Your microphone picks up no sound now")
    }
    return heard to status
}

// Los demás solo cuentan como oídos mientras se graba con el audio conectado.
@Composable
fun OthersMeter(model: MeetingRoomModel, bars: Int, words: Boolean = false) {
    val nt = localNotesPalette.current
    // Requires recording and none of the four audio-loss flags.
    val chatting = model.live.recording && !model.live.othersLost &&
        !model.live.noAudio && !model.live.audioLeft && !model.live.audioConnecting
    val level = LocalRoomLevels.current?.others ?: model.othersLevel
    VoiceMeter(
        "groups", level,
        if (chatting) nt.primary else nt.ter, !chatting, bars,
        label = if (words) et("Los demás", "The others") else null,
        status = if (chatting) {
            et("Los demás se oyen", "The others are heard")
        } else {
            et("Los demás no se oyen ahora", "The others are not heard now")
        },
    )
}

@Composable
fun MicMeter(model: MeetingRoomModel, bars: Int, words: Boolean = false, beforeEntry: Boolean = false) {
    val nt = localNotesPalette.current
    val muted = model.live.micMuted  // mute explícito
    // Muted alone selects the warn colour and the "Muted" label. Muted or denied switches the icon
    // to mic_off.
    val off = model.live.micMuted || model.live.micDenied
    // Con el micro apagado la barra se queda a cero.
    val level = LocalRoomLevels.current?.mic?.let { if (off) 0f else it } ?: model.micLevel
    // The zeroing above applies only to a RoomLevels value, not to model.micLevel.
    val (heard, status) = micMeterTruth(model.live, beforeEntry, level)
    VoiceMeter(
        if (off) "mic_off" else "mic", level,
        if (muted) nt.warn else if (heard) nt.primary else nt.ter,
        !heard, bars,
        label = if (words) {
            if (muted) et("Silenciado", "Muted") else et("Tu micrófono", "Your microphone")
        } else {
            null
        },
        status = status,
    )
}
