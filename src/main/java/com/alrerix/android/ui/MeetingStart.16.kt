/*
 * Shows a card telling the user that only their voice is recorded, and converts meeting capture
 * choices on CaptureViewState to and from a keyed form. meetingChoiceValues writes the keys
 * "note", "folder", "target", "summary", "language", "diarization" and "expectedSpeakers", which
 * loadMeetingChoices reads back from a JSONObject, so both must change together.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.SpeakerCount
import org.json.JSONObject

/** Tarjeta de "solo se graba tu voz": un icono info, un título y una explicación
 *  de que los demás no quedan en la nota. */
@Composable
fun MeetingVoiceOnlyCard() {
    val palette = LocalNotesPalette.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(palette.raised, Radius.row)
            .border(1.dp, palette.edge, Radius.row)
            .padding(WaTokens.Space.s12)
            .testTag("meeting-voice-only-card"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
        verticalAlignment = Alignment.Top
    ) {
        Symbol("info", 20, palette.primary, true)
        // Weight 1f lets the text column take the width left after the icon, so long text wraps
        // instead of pushing past the card.
        Column(modifier = Modifier.weight(1f)) {
            NText(
                et("Solo se graba tu voz", "Only your voice is recorded"),
                14,
                palette.text,
                FontWeight.SemiBold
            )
            NText(
                et(
                    "Los demás no quedan en la nota. Si la llamada está en este teléfono, revisa que te sigan oyendo.",
                    "The others are not in the note. If the call is on this phone, check that they can still hear you."
                ),
                13,
                palette.sec
            )
        }
    }
}

/**
 * A non-null speakersPick takes precedence over diarization for the "diarization" entry.
 */
fun CaptureViewState.meetingChoiceValues(): Map<String, Any?> = mapOf(
    "note" to destination,
    "folder" to folder,
    "target" to target,
    "summary" to summary,
    "language" to language,
    "diarization" to (speakersPick ?: diarization),
    "expectedSpeakers" to speakers
)

/**
 * Gives null when the key is absent, holds JSON null, or is blank, so a value like " " loads as
 * null.
 */
private fun JSONObject.optionalText(key: String): String? =
    optString(key).takeIf { has(key) && !isNull(key) && it.isNotBlank() }

/** Carga las elecciones guardadas. Los textos ausentes o vacíos quedan en null;
 *  summary y diarization conservan el valor actual si faltan. */
fun CaptureViewState.loadMeetingChoices(c: JSONObject) {
    destination = c.optionalText("note")
    folder = c.optionalText("folder")
    target = c.optionalText("target")
    language = c.optionalText("language")
    // When the key is missing, the current value is passed back as the fallback and stays
    // unchanged.
    summary = c.optBoolean("summary", summary)
    diarization = c.optBoolean("diarization", diarization)
    // Clearing the pick here keeps an earlier pick from overriding the loaded diarization in
    // meetingChoiceValues.
    speakersPick = null
    speakersPickFor = null
    // speakers is replaced only when the migrated object has "expectedSpeakers"; otherwise the
    // current count stays.
    if (SpeakerCount.migrate(c).has("expectedSpeakers")) {
        speakers = SpeakerCount.read(c)
    }
}
