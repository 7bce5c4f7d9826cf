/*
 * Shows the pre-meeting review step. It draws a header and a short intro, then either an all-ready
 * message or a bordered list with one row per entry in phone.checks. Each row has an icon, a
 * title, an explanation and, in most cases, a link button. The palette and the Play-edition flag
 * come from composition locals. The only way out is the action callback: the row buttons pass it
 * the check's enum name, and StepHeader also receives it.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.meeting.MeetingChecks
import com.alrerix.android.ui.WaTokens.Space

@Composable
private fun ReviewStep(
    phone: MeetingStartPhone,
    action: (String) ->
    Unit,
) {
    val p = LocalNotesPalette.current
    // When true, the LOW_CREDITS row gets different wording and no plans button, and
    // PlayPlanWebLine receives true.
    val playPlan = LocalPlayEdition.current
    val checks = phone.checks
    StepHeader(
        et("Por revisar", "To check"),
        action,
    )
    NText(
        text = et(
            "Solo sale lo que aplica a tu teléfono. Puedes entrar igual.",
            "Only what applies to your phone shows. You can join anyway.",
        ),
        size = 13,
        color = p.ter,
    )
    // With no checks, only the ready message is shown. The return skips the list, so no empty
    // bordered box is drawn.
    if (checks.isEmpty()) {
        Say(
            text = et(
                "Todo listo en tu teléfono.",
                "Everything is ready on your phone.",
            ),
            tone = SayTone.Ok,
            test = "meeting-review-done",
        )
        return
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Radius.row)
            .border(1.dp, p.edge, Radius.row)
            .testTag("meeting-review-list"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // A divider is drawn only before rows after the first. Three checks give two dividers, so
        // no line doubles the border at the top or bottom.
        checks.forEachIndexed { i, c ->
            if (i > 0) HorizontalDivider(color = p.edge)
            // Each row is at least 48dp tall even when its texts are short. The icon and the
            // button stay vertically centred against the text column.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(start = Space.s8),
                horizontalArrangement = Arrangement.spacedBy(Space.s8),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol(
                    name = when (c) {
                        MeetingChecks.Check.SMALL_WINDOW_OFF -> "picture_in_picture_alt"
                        MeetingChecks.Check.BATTERY_LIMITED -> "battery_alert"
                        MeetingChecks.Check.NOTIFICATIONS_OFF -> "notifications_off"
                        MeetingChecks.Check.POWER_SAVER -> "battery_saver"
                        MeetingChecks.Check.LOW_CREDITS -> "toll"
                        MeetingChecks.Check.LOW_SPACE -> "sd_card_alert"
                    },
                    size = 18,
                    color = p.warn,
                )
                // The column takes weight 1f, so it fills whatever width the icon and button
                // leave. It also takes the full remaining width when the button is skipped.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .padding(vertical = Space.s8),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title also gets phone.phone, so its wording can depend on the device and
                    // not only on the check.
                    NText(
                        text = checkTitle(c, phone.phone),
                        size = 13,
                        color = p.text,
                        weight = FontWeight.SemiBold,
                    )
                    NText(
                        text = when (c) {
                            MeetingChecks.Check.SMALL_WINDOW_OFF -> et(
                                "Sin él, la reunión queda muda si sales de aquí.",
                                "Without it, the meeting goes silent if you leave here.",
                            )
                            MeetingChecks.Check.BATTERY_LIMITED -> et(
                                "Android puede cerrar la reunión a la mitad.",
                                "Android may close the meeting halfway.",
                            )
                            MeetingChecks.Check.NOTIFICATIONS_OFF -> et(
                                "Sin ellas no podremos avisarte si algo falla.",
                                "Without them we cannot tell you if something fails.",
                            )
                            MeetingChecks.Check.POWER_SAVER -> et(
                                "Si es importante, desactívalo.",
                                "If it matters, turn it off.",
                            )
                            // Both wordings say recording continues. Only the Play edition avoids
                            // telling the user to top up, matching the missing plans button below.
                            MeetingChecks.Check.LOW_CREDITS -> if (playPlan) et(
                                "Se graba todo. Lo demás se transcribe cuando tengas créditos.",
                                "Everything is recorded. The rest is transcribed when you have credits.",
                            ) else
                                et(
                                    "Se graba todo. Lo demás se transcribe al recargar.",
                                    "Everything is recorded. The rest is transcribed when you top up.",
                                )
                            MeetingChecks.Check.LOW_SPACE -> et(
                                "Libera espacio o entra de todos modos.",
                                "Free up space or join anyway.",
                            )
                        },
                        size = 12,
                        color = p.ter,
                    )
                    // PlayPlanWebLine is added only under the credits explanation, and it receives
                    // the same edition flag.
                    if (c == MeetingChecks.Check.LOW_CREDITS) {
                        PlayPlanWebLine(playEdition = playPlan)
                    }
                }
                // On the Play edition the credits row has no plans button.
                if (playPlan && c == MeetingChecks.Check.LOW_CREDITS) return@Row
                // The test tag is built from the lowercased enum name, so LOW_SPACE gives
                // "meeting-check-low_space". The click lambda is remembered with action and c as
                // keys, so the same instance is kept across recompositions until either changes. A
                // click sends c.name, for example "BATTERY_LIMITED", to action.
                LinkButton(
                    text = when (c) {
                        MeetingChecks.Check.SMALL_WINDOW_OFF -> et("Encender", "Turn on")
                        MeetingChecks.Check.BATTERY_LIMITED -> et("Quitar", "Remove")
                        MeetingChecks.Check.NOTIFICATIONS_OFF -> et("Activar", "Turn on")
                        MeetingChecks.Check.POWER_SAVER -> et("Abrir", "Open")
                        MeetingChecks.Check.LOW_CREDITS -> et("Ver planes", "See plans")
                        MeetingChecks.Check.LOW_SPACE -> et("Liberar", "Free up")
                    },
                    test = "meeting-check-${c.name.lowercase()}",
                    onClick = remember(action, c) { { action(c.name) } },
                )
            }
        }
    }
}
