/*
 * Shows a confirmation for one job in one of two modes. The sheet's action picks the mode: Repeat
 * gives the repeat prompt, and anything else gives the finish prompt. That one boolean sets the
 * icon, title, body text, confirm color and label. Confirming closes the sheet first and then
 * passes the job and action to the shared job callback, while cancelling only calls the dismiss
 * callback.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Builds the content of the confirm sheet: the icon, the message with its cost line,
// and the cancel and confirm buttons.
// Members used here, one signature per line:
// fun Symbol(name: String, size: Int, color: Color, flag: Boolean)
// fun NText(text: String, size: Int, color: Color, weight: FontWeight?, ...)
// fun et(spanish: String, english: String, vararg args: Any): String
// NotesPalette: primary, err, sec, onPrimary, onAccent, edge, raised
// ActivityJob: val cost: Int?
// ActivityActions: val job: (ActivityJob, JobAction) -> Unit
// Radius: val control: Shape
@Composable
private fun ConfirmSheetBody(
    sheet: ActivitySheet.Confirm,
    onDismiss: () -> Unit,
    closeSheet: () -> Unit,
    actions: ActivityActions,
    palette: NotesPalette,
) {
    // Every action other than Repeat falls into the finish branch, so any other JobAction value
    // gets the stop wording and the err color.
    val repeat = sheet.action == JobAction.Repeat
    // The Column and Row are emitted one after the other into the caller's layout, so the parent
    // decides how they stack.
    Column(
        Modifier
            .padding(start = 20.dp, top = 4.dp, end = 20.dp)
            .testTag("job-confirm"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Symbol(
            if (repeat) "replay" else "stop_circle",
            size = 30,
            color = if (repeat) palette.primary else palette.err,
        )
        NText(
            if (repeat) et("¿Repetir este turno?", "Repeat this turn?") else et("¿Finalizar este trabajo?", "Finish this job?"),
            size = 20,
            weight = FontWeight.SemiBold,
        )
        // Cost is nullable, and only the repeat text uses it.
        val cost = sheet.job.cost
        NText(
            if (repeat) {
                // With cost 12, the suffix comes from the "about {0} credits" pair with 12 passed
                // to et as its argument. With a null cost the sentence just ends in ".".
                et(
                    "Tu IA vuelve a hacer el trabajo y se cobra de nuevo",
                    "Your AI does the work again and it is charged again",
                ) + (cost?.let { et(", unos {0} créditos.", ", about {0} credits.", it) } ?: ".")
            } else {
                et(
                    "Se detiene sin terminar. El audio y lo que ya se hizo se conservan.",
                    "It stops without finishing. The audio and what was already done are kept.",
                )
            },
            size = 14,
            color = palette.sec,
            lineHeight = 21.7f,
        )
    }
    // Both buttons take weight 1f, so they share the row width equally after the 8dp gap.
    Row(
        Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Cancel only calls onDismiss and never calls the job action.
        Box(
            Modifier.weight(1f).height(48.dp)
                .clip(Radius.control)
                .border(1.dp, palette.edge, Radius.control)
                .background(palette.raised)
                .clickable(onClick = onDismiss)
                .semantics { role = Role.Button },
            contentAlignment = Alignment.Center,
        ) { NText(et("Cancelar", "Cancel"), size = 14) }
        // The fill uses the same mode test as the icon: primary for repeat and err for finish.
        Box(
            Modifier.weight(1f).height(48.dp)
                .clip(Radius.control)
                .background(if (repeat) palette.primary else palette.err)
                .clickable {
                    // The sheet closes before the job action is sent, so the action runs after the
                    // close request and not while the sheet is still expected to be open.
                    closeSheet()
                    actions.job(sheet.job, sheet.action)
                }
                .semantics { role = Role.Button }
                .testTag("job-confirm-ok"),
            contentAlignment = Alignment.Center,
        ) {
            // The text color follows the fill: onPrimary on primary and onAccent on err.
            NText(
                if (repeat) et("Repetir", "Repeat") else et("Finalizar", "Finish"),
                size = 14,
                weight = FontWeight.SemiBold,
                color = if (repeat) palette.onPrimary else palette.onAccent,
            )
        }
    }
}
