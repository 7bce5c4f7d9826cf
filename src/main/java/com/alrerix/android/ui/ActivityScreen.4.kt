/*
 * Turns an activity job into the three things its row shows: a source line, a state label with its
 * color, and an optional error message. Each function reads only the job's fields and composition
 * locals, so all must run inside composable code. The source line and the error text branch mostly
 * on the job's kind, while the label branches on its state.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.net.DurableTranscriptionQueue

// Builds the source line, the state label and the error text shown for an activity job.
@Composable
fun jobSource(job: ActivityJob): String {
    // Branch order matters: BATCH and READING are tested before origin, so only other kinds show
    // an origin as a note, e.g. a LINK job with origin "Plan" gives Note “Plan”.
    val who =
        when {
            job.kind == JobKind.BATCH -> job.folder.takeIf { it.isNotBlank() }?.let { et("Carpeta «{0}»", "Folder “{0}”", it) }
            // Uses the name when origin is blank; if both are blank this branch still wins and
            // yields null, so no later branch is tried.
            job.kind == JobKind.READING -> (job.origin.ifBlank { job.name })
                .takeIf { it.isNotBlank() }
                ?.let { "«$it»" }
            job.origin.isNotBlank() -> et("Nota «{0}»", "Note “{0}”", job.origin)
            job.kind == JobKind.ASSISTANT -> et("Todas tus notas", "All your notes")
            job.kind == JobKind.LINK -> et("Nota nueva", "New note")
            else -> null
        }
    val what =
        when {
            // Arguments are total then done, so total 10 and done 3 shows "3 of 10".
            job.kind == JobKind.BATCH -> et("{1} de {0}", "{1} of {0}", job.total, job.done)
            job.kind == JobKind.LINK -> et("enlace", "link")
            job.kind == JobKind.ASSISTANT && job.total > 0 -> et("{0} pasos", "{0} steps", job.total)
            job.kind == JobKind.READING && job.total > 0 -> et("{0} párrafos", "{0} paragraphs", job.total)
            // Also reached by ASSISTANT or READING jobs whose total is 0, which then show minutes
            // if any.
            job.minutes > 0 -> "${job.minutes} min"
            else -> null
        }
    // Missing parts are dropped, e.g. "Folder “Photos” · 3 of 10", or an empty string when both
    // are null.
    return listOfNotNull(who, what).joinToString(" · ")
}

@Composable
fun jobStateLabel(job: ActivityJob): Pair<String, Color> {
    val palette = LocalNotesPalette.current
    return when (job.state) {
        JobState.RUNNING ->
            (
                if (job.retrying) {
                    stringResource(R.string.cui_retrying)
                } else {
                    // A progress of 40 shows "40 %", and a null progress shows the in-progress
                    // text.
                    job.progress?.let { "$it %" } ?: et("En curso", "In progress")
                }
            ) to palette.primary
        JobState.QUEUED -> et("En cola", "Queued") to palette.primary
        JobState.PAUSED -> et("Pausado", "Paused") to palette.ter
        JobState.STALLED -> et("Detenido", "Stalled") to palette.warn
        JobState.FAILED -> et("Falló", "Failed") to palette.err
        JobState.DONE -> et("Listo", "Done") to palette.ok
        JobState.CANCELLED -> et("Cancelado", "Canceled") to palette.ter
    }
}

@Composable
fun jobError(job: ActivityJob): String? {
    // Codes match as exact strings; a null error falls through to the last branch.
    return when (job.error) {
        "job_expired" -> DurableTranscriptionQueue.JOB_EXPIRED
        "provider_pending" -> ct(C.ProviderPending)
        "no_credits" -> ct(C.FinishNoCredits)
        "delivery_pending" -> ct(C.DeliveryPending)
        "text_too_long" ->
            when (job.kind) {
                JobKind.TRANSLATE ->
                    et(
                        "El texto es muy largo para traducirlo de una vez. Traduce una parte más corta.",
                        "The text is too long to translate at once. Translate a shorter part.",
                    )
                JobKind.READING ->
                    et(
                        "El texto es muy largo para leerlo de una vez. Lee una parte más corta.",
                        "The text is too long to read at once. Read a shorter part.",
                    )
                else ->
                    et(
                        "El texto es muy largo para procesarlo de una vez.",
                        "The text is too long to process at once.",
                    )
            }
        "link_job_lost", "link_full", "link_gone", "link_live", "link_too_long", "link_not_media",
        "link_private", "link_blocked", "link_disabled", "link_age", "link_cut",
        ->
            stringResource(
                LinkSource.messageRes(
                    job.error.orEmpty().removePrefix("link_"),
                    LocalPlayEdition.current,
                ),
            )
        // Un turno del asistente que falla conserva lo que la IA ya escribió,
        // así que no se muestra como fallo genérico.
        else ->
            if (job.kind == JobKind.ASSISTANT) {
                et(
                    "Tu IA no pudo terminar este turno. Lo que ya escribió se conserva.",
                    "Your AI could not finish this turn. What it already wrote is kept.",
                )
            } else {
                // An unknown code, or null, uses the file failure message when one exists, else
                // the generic error.
                FileFailure.messageRes(job.error)?.let { stringResource(it) }
                    ?: ct(C.Error)
            }
    }
}
