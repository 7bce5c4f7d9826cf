/*
 * Shows the meeting-start flow inside a half sheet, choosing the body of each step from state.page
 * and reporting every user choice to the caller as a string passed to action. The body scrolls,
 * while MeetingStartFooter sits below it outside the scroll. The phone value, remembered from
 * state by default, is shared by the link step, the review step, the in-app host lookup and the
 * footer. The compact flag is computed once and passed along to keep spacing consistent.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.meeting.LinkReading
import com.alrerix.android.meeting.MeetingLink
import com.alrerix.android.ui.WaTokens.Space

@Composable
fun MeetingStartSheet(
    state: CaptureViewState,
    action: (String) -> Unit,
    phone: MeetingStartPhone = rememberMeetingStartPhone(state),
) {
    // Computed once per composition and reused for the column spacing (8 versus 12) and by the
    // link, no-link and footer steps.
    val compact = compactSheet()
    // imePadding insets the whole sheet by the soft-keyboard height, so the sheet moves up above
    // the keyboard when it opens.
    Box(
        modifier = Modifier.fillMaxSize().imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        // Both lambdas are remembered with action as the key, so HalfSheet gets the same instances
        // on recomposition until action changes. Back sends "meeting-back" and close sends "back",
        // so the two buttons produce different events.
        val back = remember(action) { { action("meeting-back") } }
        val close = remember(action) { { action("back") } }
        HalfSheet(
            onBack = back,
            onClose = close,
            demiSummary = true,
        ) {
            // weight(1f, fill = false) lets the column shrink to its content but never grow past
            // the space left beside the footer, and verticalScroll handles the overflow. Padding
            // is applied after the scroll, so it scrolls with the content. The test tag follows
            // the page, for example MeetingKind gives "meeting-start-meetingkind".
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .verticalScroll(rememberScrollState())
                    .meetingGrow()
                    .padding(
                        start = Space.S16,
                        top = 0.dp,
                        end = Space.S16,
                        bottom = Space.S12,
                    )
                    .testTag("meeting-start-${state.page.name.lowercase()}"),
                verticalArrangement = Arrangement.spacedBy(if (compact) Space.S8 else Space.S12),
                horizontalAlignment = Alignment.Start,
            ) {
                // Any page outside the meeting steps falls to the else branch and leaves the
                // column empty, while the footer still renders.
                when (state.page) {
                    CapturePage.MeetingKind -> KindStep(action)
                    CapturePage.MeetingLink -> LinkStep(state, action, phone, compact)
                    CapturePage.MeetingNoLink -> NoLinkStep(state, action, compact)
                    CapturePage.MeetingReview -> ReviewStep(phone, action)
                    // Two paragraphs at 14 and 13 size use the sec and ter palette tones, so the
                    // second one reads as secondary advice.
                    CapturePage.MeetingOtherApp -> {
                        StepHeader(et("Con otra app, solo tu voz", "With another app, only your voice"), action)
                        NText(
                            et(
                                "Android no deja grabar a los demás en otras apps. Alrerix puede grabar tu voz, pero si la llamada está en este mismo teléfono, Android puede callar tu micrófono en una de las dos.",
                                "Android does not let anyone record the others in other apps. Alrerix can record your voice, but if the call is on this same phone, Android may silence your microphone in one of them.",
                            ),
                            14,
                            LocalNotesPalette.current.sec,
                            lineHeight = 20f,
                        )
                        NText(
                            et(
                                "Si es Zoom o Meet, pide el enlace a quien organiza para grabar a todos.",
                                "If it is Zoom or Meet, ask the organizer for the link to record everyone.",
                            ),
                            13,
                            LocalNotesPalette.current.ter,
                        )
                    }
                    CapturePage.MeetingInApp -> {
                        // Plataforma do link lido; senão, a da última reunião quando o fluxo veio dela.
                        val host = (meetingReading(state) as? LinkReading.Found)?.link?.platform
                            ?: phone.last?.takeIf { state.meetingFromLast }
                                ?.let { MeetingLink.parse(it.url)?.platform }
                        // When neither a found link nor a qualifying last meeting yields a
                        // platform, the title names Zoom. For example, a reading that is not Found
                        // while meetingFromLast is false gives "Leave the Zoom app…".
                        val hostName = host?.let { platformName(it) } ?: "Zoom"
                        Situation(
                            icon = "apps",
                            title = et(
                                "Sal de la app de {0} antes de abrirla aquí",
                                "Leave the {0} app before opening it here",
                                hostName,
                            ),
                            body = et(
                                "Si queda abierta en los dos lados habrá eco y pelearán por el micrófono.",
                                "If it stays open on both sides there will be echo and they will fight over the microphone.",
                            ),
                        )
                    }
                    // Only a Found reading shows the platform and id. Every other reading shows
                    // the "two meetings" text instead.
                    CapturePage.MeetingShared -> {
                        val found = meetingReading(state) as? LinkReading.Found
                        Situation(
                            icon = "share",
                            title = et("¿Grabar esta reunión?", "Record this meeting?"),
                            body = found?.let { f ->
                                et(
                                    "Reunión de {0} · {1}",
                                    "{0} meeting · {1}",
                                    platformName(f.link.platform),
                                    f.id,
                                )
                            } ?: et(
                                "Encontramos dos reuniones. Elige una.",
                                "We found two meetings. Pick one.",
                            ),
                        )
                    }
                    // The busy and already-open pages only show a fixed message. Any way onward is
                    // left to the footer and the sheet's back and close buttons.
                    CapturePage.MeetingBusy -> Situation(
                        icon = "radio_button_checked",
                        title = et("Ya estás grabando", "You are already recording"),
                        body = et(
                            "Vuelve a esa grabación o termínala para empezar otra.",
                            "Go back to that recording or finish it to start another.",
                        ),
                    )
                    CapturePage.MeetingOpenAlready -> Situation(
                        icon = "tab",
                        title = et("Ya tienes una reunión abierta", "You already have a meeting open"),
                        body = et("Sal de ella para entrar a otra.", "Leave it to join another."),
                    )
                    else -> Unit
                }
            }
            // The footer is placed after the scrolling column inside HalfSheet, so it stays
            // visible however long the step content is. It receives the same phone and compact
            // values as the steps.
            MeetingStartFooter(state, action, phone, compact)
        }
    }
}
