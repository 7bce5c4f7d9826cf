/*
 * Builds one row of the activity list for a job in Compose. It picks a single main action to show
 * in the row, turns it into text through et with a Spanish and an English string, and passes the
 * title, state meta, main action and open callbacks to EntityRow. mainJobAction chooses that
 * action from MAIN_ACTION_PRIORITY and falls back to the job's first action. JobButton draws a
 * pill button with primary and danger colorings.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The first entry found in the job wins. For example, a job with actions [OPEN, RETRY] shows RETRY
 * because it comes before OPEN here. Actions not listed, such as PAUSE or CANCEL, can only be
 * chosen through the fallback.
 */
private val MAIN_ACTION_PRIORITY: List<JobAction> = listOf(
    JobAction.PLANS,
    JobAction.UPLOAD,
    JobAction.RETRY,
    JobAction.RESUME,
    JobAction.OPEN,
)

/**
 * The when has no else branch, so it must cover every JobAction, and a new enum value needs a
 * label here.
 */
@Composable
private fun actionLabel(job: ActivityJob, action: JobAction): String =
    when (action) {
        JobAction.PAUSE -> et("Pausar", "Pause")
        JobAction.RESUME -> et("Reanudar", "Resume")
        JobAction.CANCEL -> et("Cancelar", "Cancel")
        JobAction.FINISH -> et("Finalizar", "Finish")
        // The label changes only when error equals exactly "job_expired". Any other error, or
        // null, gets the plain retry text.
        JobAction.RETRY -> if (job.error == "job_expired") {
            et("Volver a transcribir", "Transcribe again")
        } else {
            et("Reintentar", "Retry")
        }

        JobAction.PLANS -> et("Ver planes", "See plans")
        JobAction.UPLOAD -> et("Subir el archivo", "Upload the file")
        JobAction.COPY_ERROR -> et("Copiar error", "Copy error")
        JobAction.COPY_RESULT -> et("Copiar resultado", "Copy result")
        JobAction.REPEAT -> et("Repetir", "Repeat")
        // The note wording is used only when originId is set and the job is not an assistant job.
        // Otherwise the generic open text is shown.
        JobAction.OPEN -> if (job.originId != null && job.kind != JobKind.ASSISTANT) {
            et("Ver nota", "View note")
        } else {
            et("Abrir", "Open")
        }
        JobAction.REMOVE -> et("Quitar de la lista", "Remove from the list")
    }

@Composable
private fun JobButton(
    text: String,
    primary: Boolean = false,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // minimumInteractiveComponentSize can make the touch target larger than the visible 34dp pill.
    // Only non-primary buttons get a border, because primary ones use the filled primary color
    // instead.
    Box(
        Modifier
            .minimumInteractiveComponentSize()
            .height(34.dp)
            .clip(Radius.control)
            .background(if (primary) p.primary else p.raised)
            .then(if (!primary) Modifier.border(1.dp, p.edge, Radius.control) else Modifier)
            .clickable(onClick = onClick)
            .semantics { role = Role.Button }
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Primary takes precedence over danger, so primary=true with danger=true shows onPrimary
        // text.
        NText(
            text,
            13,
            if (primary) p.onPrimary else if (danger) p.err else p.text,
            if (primary) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
        )
    }
}

/** La accion mas util, para mostrarla directa en la fila. Si el job no tiene
 *  ninguna de las prioritarias, se usa la primera que tenga. */
fun mainJobAction(job: ActivityJob): JobAction? =
    MAIN_ACTION_PRIORITY.firstOrNull { it in job.actions } ?: job.actions.firstOrNull()

@Composable
internal fun JobRow(
    job: ActivityJob,
    modifier: Modifier,
    state: ActivityState,
    actions: ActivityActions,
    open: () -> Unit,
) {
    val p = LocalNotesPalette.current
    val (stateText, stateColor) = jobStateLabel(job)
    val failed = job.state == JobState.FAILED
    val title = jobTitle(job)
    val rowModifier = modifier.testTag("job-" + job.id)
    // Estado siempre; el origen solo si no esta vacio.
    val meta = listOfNotNull(
        EntityMeta(stateText, color = stateColor),
        jobSource(job).takeUnless { it.isBlank() }?.let { EntityMeta(it) },
    )
    // main is null when the job has no actions, and the row then gets no action. The click lambda
    // is remembered with state, job, action and actions as keys, so it is rebuilt whenever any of
    // them changes.
    val main = mainJobAction(job)?.let { action ->
        EntityAction(
            actionLabel(job, action),
            onClick = remember(state, job, action, actions) { { state.run(job, action, actions) } },
        )
    }
    val actionsLabel = et("Acciones de {0}", "Actions of {0}", jobTitle(job))
    // Tap and long press both call open. The long press is announced with the "actions of" label.
    EntityRow(
        title,
        rowModifier,
        { JobRowLeading(job, failed, p) },
        meta = meta,
        action = main,
        content = { JobRowBody(job, p) },
        onClick = open,
        onLongClick = open,
        longClickLabel = actionsLabel,
    )
}
