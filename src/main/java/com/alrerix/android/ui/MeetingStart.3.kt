/*
 * Builds the fixed footer button for each meeting capture page, plus the credit line shown beside
 * the button that opens a meeting link. The footer switches on the current page. Only the link
 * page computes extra state: it reads the link, decides whether it can be opened and asks
 * creditReach for a headline and an optional detail. creditReach reads the shared credits
 * freshness from a composition local and turns the balance into a reach through
 * meetingStartMinutes. Pages not listed draw no footer.
 */
package com.alrerix.android.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.alrerix.android.meeting.LinkReading
import com.alrerix.android.meeting.MeetingChecks
import com.alrerix.android.meeting.MeetingPlatform
import java.text.NumberFormat

/// Anima el cambio de tamaño salvo que el sistema pida movimiento reducido.
@Composable
private fun meetingGrow(modifier: Modifier): Modifier =
    if (LocalReducedMotion.current) modifier else modifier.animateContentSize(WaTokens.Spring.smooth.spec())

/// El CTA fijo al pie de la página de reunión: cada página decide su botón.
@Composable
private fun MeetingStartFooter(
    state: CaptureViewState,
    action: (String) -> Unit,
    phone: MeetingStartPhone,
    compact: Boolean,
) {
    // The palette is read once here so the credits lambda below can use its colors.
    val tokens = LocalNotesPalette.current
    when (state.page) {
        CapturePage.MeetingOtherApp -> CaptureCta(
            et("Grabar mi voz", "Record my voice"), "meeting-voice", action,
        )
        CapturePage.MeetingLink -> {
            val reading = state.meetingReading()
            // Any reading other than Found leaves canOpen false, whatever the platform.
            val found = reading as? LinkReading.Found
            // Un enlace de Meet solo se puede abrir si el teléfono tiene Meet.
            val canOpen = found != null &&
                (found.link.platform != MeetingPlatform.MEET || phone.meetAvailable)
            // The credit line is only built when the meeting can be opened. A button that cannot
            // open the meeting, or a null balance, gets no trailing content.
            val reach = if (canOpen) creditReach(phone.credits, state) else null
            // Read here at the footer level because it decides both whether the detail shows and
            // how many lines it may take.
            val failed = LocalCreditsFreshness.current.failed
            val credits: (@Composable RowScope.() -> Unit)? = reach?.let { (headline, detail) ->
                {
                    Column(Modifier.testTag("meeting-credits")) {
                        NText(headline, 13, tokens.sec, FontWeight.Medium, maxLines = 2)
                        // En modo compacto el detalle solo se muestra si falló la actualización.
                        if (detail != null && (!compact || failed)) {
                            // When the refresh failed, the detail also carries the stale note, so
                            // it may wrap to three lines instead of one.
                            NText(detail, 12, tokens.ter, maxLines = if (failed) 3 else 1)
                        }
                    }
                }
            }
            CaptureCta(
                et("Abrir la reunión", "Open the meeting"), "meeting-open", action, canOpen,
                trailing = credits,
            )
        }
        // Situation pages show a primary and a secondary button, and each label is paired with its
        // own tag string.
        CapturePage.MeetingInApp -> SituationCta(
            et("Abrir aquí", "Open here"), "meeting-open-here",
            et("Volver", "Back"), "meeting-back",
            action,
        )
        CapturePage.MeetingShared -> SituationCta(
            et("Abrir la reunión", "Open the meeting"), "meeting-shared-open",
            et("Guardar el enlace en una nota", "Save the link in a note"), "meeting-share-note",
            action,
        )
        CapturePage.MeetingBusy -> SituationCta(
            et("Volver a la grabación", "Back to the recording"), "meeting-recording",
            et("Terminarla", "Finish it"), "meeting-finish-other",
            action,
        )
        CapturePage.MeetingOpenAlready -> SituationCta(
            et("Volver a la reunión", "Back to the meeting"), "meeting-room",
            et("Volver", "Back"), "meeting-back",
            action,
        )
        // The Done button on the review page reuses the same "meeting-back" tag as the Back
        // buttons.
        CapturePage.MeetingReview -> CaptureCta(et("Listo", "Done"), "meeting-back", action)
        else -> Unit
    }
}

/// El texto de créditos bajo el CTA: cuánto alcanza para grabar y el saldo.
@Composable
private fun creditReach(
    credits: Long?,
    state: CaptureViewState,
): Pair<String, String?>? = if (credits == null) {
    // An unknown balance yields no credit text at all.
    null
} else {
    val freshness = LocalCreditsFreshness.current
    // While a refresh is running, only the stale text is shown, as the headline with no detail. If
    // staleCreditsText returns null, nothing is shown.
    if (freshness.updating) {
        staleCreditsText(freshness)?.let { it to null }
    } else {
        // A null reach from meetingStartMinutes makes the whole result null.
        meetingStartMinutes(credits, state)?.let { reach ->
            val numberFormat = NumberFormat.getIntegerInstance(
                LocalConfiguration.current.locales[0],
            )
            // The stale note is appended to the balance line only after a failed refresh.
            val stale = if (freshness.failed) {
                staleCreditsText(freshness)
            } else {
                null
            }
            // Integer grouping follows the first configured locale, so 12500 shows as "12,500" in
            // a US English locale.
            val count = numberFormat.format(credits)
            val line = et(
                "Te quedan {0} créditos",
                "{0} credits left",
                count,
            ) + (stale?.let { " · $it" }.orEmpty())
            // A reach under one minute counts as not enough. For example, a reach of 0.6 gives
            // "Not enough to record" as the headline, with the balance line as the detail.
            if (reach < 1.0) {
                et("No te alcanza para grabar", "Not enough to record") to line
            } else {
                val (amount, unit) = CreditReach.shown(
                    reach,
                    CreditReach.Per.Minute,
                )
                // Converting to Long drops any fraction, so an amount of 2.9 is shown as 2.
                val value = numberFormat.format(amount.toLong())
                // Only the H unit picks the hours phrase, and every other unit falls back to the
                // minutes phrase.
                val phrase = when (unit) {
                    CreditReach.Shown.H -> et(
                        "Te alcanza para unas {0} h",
                        "Enough for about {0} h",
                        value,
                    )

                    else -> et(
                        "Te alcanza para unos {0} min",
                        "Enough for about {0} min",
                        value,
                    )
                }

                // Espacio duro para que el número no quede separado de su unidad.
                phrase.replace("$value ", "$value\u00a0") to line
            }
        }
    }
}


/// El alcance en minutos de los créditos para esta reunión. La cuenta vive en
/// [com.alrerix.android.meeting.MeetingChecks].
fun meetingStartMinutes(credits: Long?, state: CaptureViewState): Double? =
    MeetingChecks.creditMinutes(credits, byop = false, localKey = state.target != null)
