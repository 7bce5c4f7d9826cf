/*
 * Builds the inline notices and the confirm dialog shown when local changes could not be uploaded.
 * StuckNoteNotice chooses its wording and actions from a note's reason string. StuckChangeNotice
 * builds a headline, support line and discard label from a change's type, creation and retrying
 * flags, then shows one or two actions. Every text is given to et as a Spanish and an English
 * form, with the note or change name passed for {0}. LossConfirmDialog is a fixed use of
 * ConfirmDialog, which draws either a Paneles alert or a Material AlertDialog depending on the
 * current look.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.local.StuckChange
import com.alrerix.android.local.StuckNote

// Notices for changes that could not be uploaded. Each one names what is stuck
// and offers a next step.

@Composable
fun StuckNoteNotice(
    note: StuckNote,
    modifier: Modifier = Modifier,
    onRestore: () -> Unit,
    onKeepInTrash: () -> Unit,
    onOpen: () -> Unit,
    onRetry: () -> Unit = {},
) {
    // {0} is the note's name.
    val who = displayTitle(note.title)
    // Reasons are matched as exact strings, so a differently cased value such as "Trash" falls to
    // the error branch. The test tag repeats the raw reason, so an unmatched reason "quota" would
    // still be tagged "stuck-quota".
    when (note.reason) {
        // Both versions are saved; the user can compare them.
        "conflict" -> InlineNotice(
            headline = et("«{0}» cambió en otro dispositivo y también aquí", "“{0}” changed on another device and here too", who),
            support = et("Las dos versiones están guardadas.", "Both versions are saved."),
            actionLabel = et("Comparar", "Compare"),
            onAction = onOpen,
            icon = "difference",
            modifier = modifier.testTag("stuck-${note.reason}"),
        )
        // The note is in the Trash: the user either restores it with the
        // changes or leaves it there.
        "trash" -> InlineNotice(
            headline = if (note.titleOnly) {
                // A title-only change gets the narrower headline, but it keeps the same support
                // line and both Trash actions.
                et(
                    "El título de «{0}» no se subió porque la nota está en la Papelera",
                    "The title of “{0}” was not uploaded because the note is in the Trash", who,
                )
            } else {
                et(
                    "Tus cambios en «{0}» no se subieron porque la nota está en la Papelera",
                    "Your changes to “{0}” were not uploaded because the note is in the Trash", who,
                )
            },
            support = et("Siguen guardados en este teléfono.", "They are still saved on this phone."),
            actionLabel = et("Restaurar con mis cambios", "Restore with my changes"),
            onAction = onRestore,
            secondaryLabel = et("Dejarla en la Papelera", "Leave it in the Trash"),
            onSecondary = onKeepInTrash,
            icon = "delete",
            modifier = modifier.testTag("stuck-${note.reason}"),
        )
        // The note is no longer in the account; the changes stay on this phone.
        "missing" -> InlineNotice(
            headline = et("«{0}» ya no está en tu cuenta", "“{0}” is no longer in your account", who),
            support = et("Tus cambios siguen en este teléfono.", "Your changes are still on this phone."),
            actionLabel = et("Revisar", "Review"),
            onAction = onOpen,
            icon = "cloud_off",
            modifier = modifier.testTag("stuck-${note.reason}"),
        )
        // The account did not answer. One button to retry now.
        "retrying" -> InlineNotice(
            headline = et("Los cambios de «{0}» aún no se suben", "The changes to “{0}” are not uploaded yet", who),
            support = et("Tu cuenta no responde. Lo seguimos intentando.", "Your account does not answer. We keep trying."),
            actionLabel = et("Reintentar ahora", "Retry now"),
            onAction = onRetry,
            icon = "cloud_off",
            modifier = modifier.testTag("stuck-${note.reason}"),
        )
        // Any other reason is shown as an error.
        else -> InlineNotice(
            headline = et("Los cambios de «{0}» no se pudieron subir", "The changes to “{0}” could not be uploaded", who),
            support = et("Siguen guardados en este teléfono.", "They are still saved on this phone."),
            actionLabel = et("Revisar", "Review"),
            onAction = onOpen,
            tone = NoticeTone.Error,
            icon = "error",
            modifier = modifier.testTag("stuck-${note.reason}"),
        )
    }
}

/**
 * Builds the headline, support line and discard label first, then chooses between the one-button
 * retrying layout and the two-button retry-or-discard layout.
 */
@Composable
fun StuckChangeNotice(
    change: StuckChange,
    modifier: Modifier = Modifier,
    onRetry: () -> Unit,
    onDiscard: () -> Unit,
) {
    // Trimming lets a tag name of only spaces count as empty below, which gives the generic tag
    // headline. Folder headlines use the trimmed name even when it is empty.
    val name = change.name.trim()
    // Any type other than the three named ones is described as editor styles.
    val headline = when (change.type) {
        // {0} is a folder name.
        "folder" -> when {
            // A creation change means the folder never existed in the account, so the headline
            // says it could not be created rather than saved.
            change.creation -> et("No se pudo crear la carpeta «{0}»", "The folder “{0}” could not be created", name)
            else -> et("Los cambios de la carpeta «{0}» no se pudieron guardar", "The changes to the folder “{0}” could not be saved", name)
        }
        // {0} is a label.
        "editor_tag" -> when {
            // For example, a tag whose name trims to "" has nothing to show in quotes, so it gets
            // the headline without {0}.
            name.isEmpty() -> et("Un cambio de etiquetas no se pudo guardar", "A tag change could not be saved")
            else -> et("La etiqueta «{0}» no se pudo guardar", "The tag “{0}” could not be saved", name)
        }
        "editor_relation" -> et("Un vínculo entre notas no se pudo guardar", "A link between notes could not be saved")
        else -> et("Tus estilos del editor no se pudieron guardar", "Your editor styles could not be saved")
    }
    // Branch order matters: retrying is checked first, so a retrying folder creation shows the
    // retry text and not the folder-specific discard warning.
    val support = when {
        change.retrying -> et("Tu cuenta no responde. Lo seguimos intentando.", "Your account does not answer. We keep trying.")
        // For a new folder, discarding it leaves the items that were moved into it in Home.
        change.type == "folder" && change.creation -> et(
            "Si la descartas, lo que movías ahí se queda en Inicio.",
            "If you discard it, what you moved there stays in Home.",
        )
        // For changes to an existing folder, discarding keeps the account's copy of the folder as
        // it is.
        change.type == "folder" -> et(
            "Si lo descartas, la carpeta queda como está en tu cuenta.",
            "If you discard it, the folder stays as it is in your account.",
        )
        else -> et(
            "Si lo descartas, queda como está en tu cuenta.",
            "If you discard it, it stays as it is in your account.",
        )
    }
    // Discarding a folder that was never created names the folder.
    val discard = if (change.type == "folder" && change.creation) {
        // This label is used only in the non-retrying layout, because the retrying notice has no
        // discard button.
        et("Descartar la carpeta", "Discard the folder")
    } else {
        et("Descartar", "Discard")
    }
    // While retrying, only a "Retry now" button is offered, so the user cannot discard during an
    // automatic retry.
    if (change.retrying) {
        InlineNotice(
            headline = headline,
            support = support,
            actionLabel = et("Reintentar ahora", "Retry now"),
            onAction = onRetry,
            icon = "cloud_off",
            modifier = modifier.testTag("stuck-change"),
        )
    } else {
        // Folder changes keep a folder icon; every other type uses the error icon. Both layouts
        // share the "stuck-change" test tag.
        InlineNotice(
            headline = headline,
            support = support,
            actionLabel = et("Reintentar", "Retry"),
            onAction = onRetry,
            secondaryLabel = discard,
            onSecondary = onDiscard,
            icon = if (change.type == "folder") "folder" else "error",
            modifier = modifier.testTag("stuck-change"),
        )
    }
}

// Confirms leaving a note in the Trash when its changes cannot be kept in
// Versions.
@Composable
fun LossConfirmDialog(
    title: String,
    onLeave: () -> Unit,
    onCancel: () -> Unit,
) = ConfirmDialog(
    title = et("¿Dejar «{0}» en la Papelera sin copia?", "Leave “{0}” in the Trash without a copy?", displayTitle(title)),
    message = et(
        "El texto de esta nota no está en este teléfono, así que tus cambios no se pueden guardar en Versiones. Si la dejas, se pierden. Restaurar con mis cambios los conserva.",
        "This note's text is not on this phone, so your changes cannot be kept in Versions. If you leave it, they are lost. Restore with my changes keeps them.",
    ),
    confirm = et("Dejarla sin copia", "Leave it without a copy"),
    onConfirm = onLeave,
    onCancel = onCancel,
    modifier = Modifier.testTag("loss-confirm"),
)

/**
 * Draws a two-answer dialog in either the Paneles look or the Material AlertDialog look. Confirm
 * is styled as destructive unless destructive is false.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirm: String,
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
    /** Shows the confirm answer with the destructive treatment. */
    destructive: Boolean = true,
) {
    // The palette is read before the branch but is only used by the Material dialog below.
    val palette = LocalNotesPalette.current
    if (LocalWaLook.current == WaLook.Paneles) {
        PanelesAlert(title, message, onCancel, modifier) {
            AlertAnswer(et("Cancelar", "Cancel"), onCancel)
            // In the Paneles alert, cancel comes first and confirm is the primary answer, with the
            // caller's destructive flag passed through.
            AlertAnswer(confirm, onConfirm, primary = true, destructive = destructive)
        }
        // Returning here keeps the Material dialog from also being composed under the Paneles
        // alert.
        return
    }
    // Both buttons take their click handler from this same remembered answer wrapper. Dismissing
    // outside the dialog calls onCancel directly.
    val answer = rememberOneAnswer()
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            // Confirm above cancel, aligned to the end.
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
            ) {
                // The 48.dp minimum height keeps each button at the usual minimum touch target
                // size. The confirm text is drawn in the error colour when destructive is true and
                // in the primary colour when it is false.
                TextButton(
                    onClick = answer(onConfirm),
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { NText(text = confirm, size = 14, color = if (destructive) palette.err else palette.primary, weight = FontWeight.SemiBold) }
                TextButton(
                    onClick = answer(onCancel),
                    modifier = Modifier.heightIn(min = 48.dp),
                ) {
                    // Cancel always uses the primary colour, whether or not the confirm answer is
                    // destructive.
                    NText(text = et("Cancelar", "Cancel"), size = 14, color = palette.primary)
                }
            }
        },
        modifier = modifier,
        title = { DialogWindowMotion(); NText(text = title, size = 20, weight = FontWeight.SemiBold) },
        text = { NText(text = message, size = 14, color = palette.sec) },
        containerColor = palette.raised,
    )
}
