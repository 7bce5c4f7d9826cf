/*
 * Builds the meeting room's live caption bar. liveContent reads the room model's stage, caption
 * switch and live audio state and yields an icon, a text and a dim flag, or null to hide the bar.
 * LivePhrase draws that triple as a row. shownText picks the original or translated text, and
 * speakerIcon and micLouder pick between the mic and people icons. The `when` branches in
 * liveContent are checked in order, so pause beats the no-live-text notice, which beats the
 * listening state, which beats the actual live line.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et
import com.alrerix.android.ui.localNotesPalette

// The view's live mic/room level decision; null when no view provides one.
private val LocalRoomLevels: ProvidableCompositionLocal<RoomLevels?> = staticCompositionLocalOf { null }

@Composable
internal fun LivePhrase(line: Triple<String, String, Boolean>, modifier: Modifier = Modifier) {
    val p = localNotesPalette.current
    val (icon, text, dim) = line

    // A finished phrase arrives whole and can be long, so show only its latest words
    // on screen, starting on a full word.
    val shown = if (text.length > 120) {
        // For a 300-character phrase, this keeps the last 120 characters and then drops everything
        // up to the first space. The result is "…" plus at most 119 characters.
        val tail = text.takeLast(120)
        // Drop the first (possibly cut) word so it starts on a whole word. When there is
        // no space in the tail, keep the tail rather than blanking the phrase.
        "…" + tail.substringAfter(' ')
    } else {
        text
    }
    val expandLabel = et("Ver todo el texto", "See the whole text")

    Row(
        modifier = modifier.testTag("meeting-live"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S6),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, size = 15, color = p.ter)
        // weight(1f) lets the text take the width left between the icon and the expand arrow, and
        // two lines cap its height.
        NText(
            text = shown,
            size = 14,
            color = if (dim) p.ter else p.text,
            maxLines = 2,
            lineHeight = 19f,
            modifier = Modifier.weight(1f),
        )
        // The arrow has no label of its own. Its spoken description comes from this Box's
        // semantics.
        Box(
            modifier = Modifier
                .semantics { contentDescription = expandLabel }
                .testTag("meeting-live-expand"),
        ) {
            Symbol("expand_less", size = 20, color = p.sec)
        }
    }
}

/**
 * What the caption bar shows while inside the room: the icon, the text, and whether the
 * text is dimmed. `null` means the bar is hidden.
 */
@Composable
internal fun liveContent(model: MeetingRoomModel): Triple<String, String, Boolean>? = when {
    !model.captions || model.stage != RoomStage.INSIDE -> null
    model.live.paused -> Triple("pause", et("En pausa. Sigues en la reunión.", "Paused. You are still in the meeting."), true)
    // This notice shows only while audio has neither left nor is connecting. During a reconnect,
    // the later branches decide instead.
    model.live.noLiveText && !model.live.audioLeft && !model.live.audioConnecting ->
        Triple("subtitles_off", et("El texto llega al terminar. Se sigue grabando.", "The text arrives at the end. Recording goes on."), true)

    // The checking state yields to audioConnecting, so a connecting stream skips straight to the
    // live line or hides the bar.
    model.live.checking && !model.live.audioConnecting -> Triple(
        "graphic_eq",
        if (model.live.micLive || model.live.othersHeard) {
            et("Escuchando", "Listening")
        } else {
            et("Esperando la primera voz", "Waiting for the first voice")
        },
        true,
    )

    // A blank live line hides the bar even with captions on and the room entered.
    model.liveLine.isBlank() -> null
    else -> Triple(
        speakerIcon(model, micLouder(model)),
        shownText(model, model.liveLine, model.liveTranslated),
        model.live.audioLeft || model.live.audioConnecting,
    )
}

/**
 * The text a line shows: the translation when a target language is set, the original
 * switch is off and a translation exists; the original otherwise.
 */
internal fun shownText(model: MeetingRoomModel, text: String, translated: String?): String =
    if (model.options.targetCode == null || model.original) {
        text
    } else {
        // A blank or missing translation falls back to the original text, so the line is never
        // left empty by translation.
        translated?.takeIf { it.isNotBlank() } ?: text
    }

/**
 * The icon for a caption line: the mic when the hearer's own microphone is louder, the
 * people icon for the room. Muted wins.
 *
 * [micLouder] defaults to comparing the averaged mic and room levels.
 */
internal fun speakerIcon(model: MeetingRoomModel, micLouder: Boolean = model.micLevel > model.othersLevel): String =
    if (micLouder && !model.live.micMuted) "mic" else "groups"

/** Whether the hearer's mic is the louder stream, preferring the view's live decision. */
@Composable
internal fun micLouder(model: MeetingRoomModel): Boolean {
    val levels = LocalRoomLevels.current
    // A provided decision is overruled when the mic is denied. For example, levels.micLouder true
    // with micDenied true gives false, and speakerIcon then shows "groups".
    return if (levels != null) levels.micLouder && !model.live.micDenied else model.micLevel > model.othersLevel
}
