/*
 * Renders the plan settings page from a SettingsModel: a header card with the plan name and credit
 * meter, a reach section, a storage card, a spending breakdown and a closing note. Each block that
 * depends on usage picks one of three states: data present, load failed, or still loading. All
 * text goes through et with a Spanish and an English string.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PlanPage(model: SettingsModel, actions: SettingsActions = SettingsActions()) {
    val n = LocalNotesPalette.current
    val usage = model.usage
    // Modifier order matters in Compose: the top padding sits outside segment(0, 1), and the 16/14
    // dp padding sits inside it.
    Column(Modifier.padding(top = 8.dp).fillMaxWidth().segment(0, 1).padding(16.dp, 14.dp).testTag("plan-head"), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The title falls back to the generic label whenever usage is null, whether loading or
        // failed.
        NText(usage?.let { planName(it.plan) } ?: et("Tu plan", "Your plan"), 20, fontWeight = FontWeight.SemiBold)
        if (usage != null) {
            // usage and usageFailed can both hold at once, so the meter and StaleCredits get the
            // failure flag alongside the data.
            PlanMeter(usage, model.now, true, model.usageFailed)
            // creditsOutLine gets null when nextResetAt is zero or negative, or when fairUse
            // reports a trial; for example, nextResetAt = 0 gives null.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                NText(et("Tus créditos sirven para todo: graba reuniones, dicta, transcribe archivos y pregúntale a tu IA.", "Your credits work for everything: record meetings, dictate, transcribe files and ask your AI."), 13, color = n.sec, modifier = Modifier.testTag("plan-spends"))
                // No reset date is shown while the account is on a trial.
                NText(creditsOutLine(usage.nextResetAt.takeIf { it > 0 && usage.fairUse?.trial != true }), 12, color = n.ter)
                StaleCredits(model.usageFailed)
            }
        } else if (model.usageFailed) {
            NText(et("No se pudieron cargar tus créditos. Revisa tu conexión.", "Your credits could not be loaded. Check your connection."), 12, color = n.err)
        } else {
            NText(et("Cargando créditos…", "Loading credits…"), 12, color = n.ter)
        }
    }
    // Unlike the header, this section shows no loading or error placeholder; it is simply absent
    // until usage exists.
    if (usage != null) PlanReachSection(usage, model.now)
    NText(
        et("Crear y editar notas, carpetas y tareas nunca usa créditos.", "Creating and editing notes, folders and tasks never uses credits."),
        12, color = n.ter, modifier = Modifier.padding(start = 20.dp, top = 10.dp, end = 20.dp),
    )
    // StorageCard and PlanManagedNote take nothing from model, so they render in every usage
    // state.
    StorageCard()
    SettingsSection(et("En qué se fueron tus créditos", "Where your credits went"))
    SettingsGroup {
        // This repeats the header's three-way choice: the breakdown when usage exists, otherwise
        // an error or loading line chosen by usageFailed.
        val spentUsage = model.usage
        if (spentUsage != null) {
            SpentBreakdown(spentUsage)
        } else {
            NText(
                if (model.usageFailed) et(
                    "No se pudo cargar el desglose. Revisa tu conexión.",
                    "The breakdown could not be loaded. Check your connection.",
                )
                else et(
                    "Cargando tu actividad…",
                    "Loading your activity…",
                ),
                12, color = LocalNotesPalette.current.ter,
            )
        }
    }
    PlanManagedNote(
        Modifier.padding(start = 20.dp, top = 14.dp, end = 20.dp),
    )
}
