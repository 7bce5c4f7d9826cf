/*
 * Draws the feedback under a meeting-link field as one Compose column that shows exactly one
 * branch, chosen from the link error or else from the current LinkReading. Each button reports
 * back only through the action callback as a string key such as "meeting-clear" or
 * "meeting-copy:passcode", so all state changes happen in the caller. An error always wins over
 * any reading, and a null reading shows a hint instead. CaptureViewState is read only for
 * meetingCopied, which switches the passcode button's label.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import com.alrerix.android.meeting.LinkReading
import com.alrerix.android.meeting.MeetingPlatform

// The LinkSay composable draws the message and actions for a meeting link's reading
// (error, found, two, ask, rejected).
@Composable
private fun LinkSay(
    state: CaptureViewState,
    reading: LinkReading?,
    error: MeetingLinkError?,
    action: (String) -> Unit,
) {
    // The palette is read once here and used only for the passcode row's text colors.
    val p = LocalNotesPalette.current
    // The polite live region makes accessibility services announce this column's new content when
    // the reading changes, without cutting off speech already in progress.
    Column(
        modifier = Modifier.fillMaxWidth().semantics { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s8),
    ) {
        // Branches are tried in order, so a non-null error hides any reading. Because the null
        // check on reading comes next, the later branches can smart-cast reading to each subtype.
        when {
            // Un error al leer el enlace.
            error != null -> {
                // The inner when is used as an expression over the enum, so Kotlin requires every
                // MeetingLinkError value to have a branch here, and a new value will not compile
                // until it gets a message.
                Say(
                    s = when (error) {
                        // An empty clipboard has to say what to do next, not just that it is empty.
                        MeetingLinkError.EMPTY_CLIPBOARD ->
                            et(
                                "No hay nada copiado. Copia el enlace de la invitación y toca Pegar.",
                                "Nothing is copied. Copy the link from the invitation and tap Paste.",
                            )
                        MeetingLinkError.MEET_UNAVAILABLE ->
                            et(
                                "Esta versión todavía no abre Meet por dentro. Puedes grabar tu voz.",
                                "This version does not open Meet inside yet. You can record your voice.",
                            )
                    },
                    tone = SayTone.Bad,
                    tag = "meeting-link-error",
                )
                // Sin Meet por dentro, siempre queda grabar su voz.
                if (error == MeetingLinkError.MEET_UNAVAILABLE) {
                    MiniButton(
                        icon = "mic",
                        label = et("Grabar mi voz", "Record my voice"),
                        tag = "meeting-link-voice",
                    ) {
                        // This is the same key the voice-only rejection button sends, so both
                        // routes reach whatever the caller does for "meeting-other".
                        action("meeting-other")
                    }
                }
            }

            // Todavía no hay nada que decir.
            reading == null ->
                Say(
                    s =
                        et(
                            "Sirve el enlace, la invitación completa o el número.",
                            "The link, the whole invitation or the number works.",
                        ),
                    tone = SayTone.Help,
                )

            // Una reunión completa: se lee qué es, no solo "lista".
            reading is LinkReading.Found -> {
                // The platform name and meeting id are passed in the order of the {0} and {1}
                // placeholders, so the message names both the service and the meeting.
                Say(
                    s =
                        et(
                            "Reunión de {0} · {1}",
                            "{0} meeting · {1}",
                            platformName(reading.link.platform),
                            reading.id,
                        ),
                    tone = SayTone.Ok,
                    tag = "meeting-link-found",
                )
                // A host link: tell them to sign in to Zoom.
                if (reading.host) {
                    // The host note and the Meet note are separate ifs, so a found reading can
                    // show neither note, one of them, or both stacked under the main line.
                    Say(
                        s =
                            et(
                                "Es el enlace para iniciar como anfitrión. Inicia sesión en Zoom al entrar.",
                                "This is the link to start as host. Sign in to Zoom when you join.",
                            ),
                        tone = SayTone.Help,
                    )
                }
                // Only on Meet: presenting the screen is not possible inside the app.
                if (reading.link.platform == MeetingPlatform.MEET) {
                    Say(
                        s = et("Dentro de Alrerix no se puede presentar pantalla.", "You cannot present your screen inside Alrerix."),
                        tone = SayTone.Help,
                        tag = "meeting-link-no-share",
                    )
                }
                // The passcode, with a button to copy it.
                reading.passcode?.let { code ->
                    Row(
                        modifier = Modifier.fillMaxWidth().testTag("meeting-passcode"),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        NText(
                            text = et("Código de acceso:", "Passcode:"),
                            size = 13,
                            color = p.ter,
                        )
                        NText(
                            text = code,
                            size = 13,
                            color = p.ter,
                            weight = FontWeight.Medium,
                            modifier = Modifier.padding(start = WaTokens.Space.s4),
                            selectable = true,
                        )
                        // The click only sends "meeting-copy:passcode". The label turns to
                        // "Copied" only while the caller has set state.meetingCopied to
                        // "passcode".
                        LinkButton(
                            label = if (state.meetingCopied == "passcode") et("Copiado", "Copied") else et("Copiar", "Copy"),
                            tag = "meeting-copy-passcode",
                        ) { action("meeting-copy:passcode") }
                    }
                }
            }

            // Dos reuniones: se elige una.
            reading is LinkReading.Two -> {
                Say(
                    s = et("Encontramos dos reuniones. Elige una.", "We found two meetings. Pick one."),
                    tone = SayTone.Help,
                )
                // The tighter spacing keeps the two choices visually grouped under the question.
                Column(
                    verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
                ) {
                    // The index gives each chip its own tag, "meeting-pick-0" or "meeting-pick-1".
                    // Tapping a chip passes only that option, with the callback, to
                    // linkSayFoundAction.
                    reading.options.forEachIndexed { i, r ->
                        MeetingChip(
                            icon = "videocam",
                            label = "${platformName(r.link.platform)} · ${r.id}",
                            supporting = null,
                            tag = "meeting-pick-$i",
                        ) { linkSayFoundAction(action, r) }
                    }
                }
            }

            // Un número suelto: se pregunta si es una reunión.
            reading is LinkReading.Ask -> {
                // Only ZOOM gets the meeting-number question. Every other platform falls to the
                // Meet-code question, so a third platform would also be asked about a Meet code.
                val q =
                    if (reading.found.link.platform == MeetingPlatform.ZOOM) {
                        et("¿Es el número de una reunión de Zoom?", "Is it the number of a Zoom meeting?")
                    } else {
                        et("¿Es un código de Meet?", "Is it a Meet code?")
                    }
                Say(
                    s = q,
                    tone = SayTone.Help,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The yes chip is drawn selected as the suggested answer and shows the
                    // candidate id. Confirming hands the whole Ask reading to linkSayAskAction,
                    // not just the id.
                    MeetingChip(
                        icon = "check",
                        label = et("Sí, {0}", "Yes, {0}", reading.found.id),
                        supporting = null,
                        tag = "meeting-ask-yes",
                        selected = true,
                    ) { linkSayAskAction(action, reading) }
                    // Declining sends "meeting-clear", so the caller drops the reading rather than
                    // this code.
                    MeetingChip(
                        icon = null,
                        label = et("No, es otra cosa", "No, it is something else"),
                        supporting = null,
                        tag = "meeting-ask-no",
                    ) { action("meeting-clear") }
                }
            }

            // Un rechazo: el error y, si la hay, su salida en el mismo lugar.
            reading is LinkReading.Rejected -> {
                // This shares the "meeting-link-error" tag with the error branch, so a rejection
                // and a read error can be found by the same tag.
                Say(
                    s = rejectedText(reading),
                    tone = SayTone.Bad,
                    tag = "meeting-link-error",
                )
                // voiceOnly is checked before why, so a voice-only rejection always offers
                // recording, even when why is RECORDING or REGISTER. Any other why value shows
                // only the message, with no button.
                if (reading.voiceOnly) {
                    MiniButton(
                        icon = "mic",
                        label = et("Grabar mi voz", "Record my voice"),
                        tag = "meeting-link-voice",
                    ) { action("meeting-other") }
                } else if (reading.why == LinkReading.Why.RECORDING) {
                    // A RECORDING rejection offers "meeting-transcribe-link" in place of joining.
                    MiniButton(
                        icon = "link",
                        label = et("Transcribir enlace", "Transcribe link"),
                        tag = "meeting-link-transcribe",
                    ) { action("meeting-transcribe-link") }
                } else if (reading.why == LinkReading.Why.REGISTER) {
                    // A REGISTER rejection offers "meeting-register", shown with the open_in_new
                    // icon.
                    MiniButton(
                        icon = "open_in_new",
                        label = et("Registrarme", "Register"),
                        tag = "meeting-link-register",
                    ) { action("meeting-register") }
                }
            }
        }
    }
}
