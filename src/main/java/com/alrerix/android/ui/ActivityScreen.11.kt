/*
 * Builds the trash sheets of the activity screen as composables that read and change one shared
 * ActivityState: the visible sheet (sheet), the sheet to return to (under), and the entries
 * waiting for permanent deletion (purge, purgeAll). TrashActions offers actions for one entry, and
 * its delete action stores the entry and opens the purge confirmation with Trash recorded
 * underneath. PurgeSheet and PurgeAllSheet build the warning text and a confirm lambda, then pass
 * both to PurgeConfirm. PurgeConfirm owns the buttons and the state changes on cancel, dismiss and
 * confirm.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R

/** The header + actions of the trash entry sheet. */
@Composable
private fun TrashActions(e: TrashEntry, nowMs: Long, state: ActivityState, actions: ActivityActions) {
    // Every action except delete runs this first, so the sheet and the pending purge entry are
    // cleared before the action runs. It is keyed on state, so the lambda is rebuilt only when the
    // state object changes.
    val closeAll = remember(state) {
        {
            state.sheet = ActivitySheet.None
            state.purge = null
        }
    }
    val title = e.title.ifBlank { et("Sin título", "Untitled") }
    val subtitle = trashSubtitle(e, nowMs)
    // Only notes get a Read action. Other types leave primary null, and listOfNotNull drops it.
    val primary = if (e.type == TrashType.NOTE) {
        LibraryAction(icon = "article", label = et("Leer", "Read"), verb = Verb.Open, onClick = remember(closeAll, actions, e) {
            { closeAll(); actions.preview(e) }
        })
    } else null

    val restore = LibraryAction(icon = "restore_from_trash", label = et("Restaurar", "Restore"), onClick = remember(closeAll, actions, e) {
        { closeAll(); actions.restore(e) }
    })
    // Retry deleting appears only when the entry's refused value is non-null.
    val retryPurge = e.refused?.let {
        LibraryAction(icon = "refresh", label = et("Reintentar eliminar", "Retry deleting"), onClick = remember(closeAll, actions, e) {
            { closeAll(); actions.purge(e) }
        })
    }
    val primaryGroup = listOfNotNull(primary, restore, retryPurge)
    // Delete permanently sits in its own group, apart from the primary actions, and does not call
    // closeAll.
    val purge = LibraryAction(
        icon = "delete_forever",
        label = et("Eliminar definitivamente", "Delete permanently"),
        verb = Verb.Delete,
        onClick = remember(state, e) {
            {
                // The trash sheet comes back once the purge sheet closes.
                state.purge = e
                state.under = ActivitySheet.Trash
                state.sheet = ActivitySheet.Purge
            }
        },
    )
    ActionSheet(title, subtitle, closeAll, primaryGroup, listOf(purge))
}

/** Confirmation of a single permanent delete (irreversible). */
@Composable
private fun PurgeSheet(e: TrashEntry, state: ActivityState, actions: ActivityActions) {
    // The flow and folder warnings fill {0} with e.count, while the recording warning speaks only
    // of audio on this phone.
    val warning: String = when (e.type) {
        TrashType.RECORDING -> et("Se borra el audio guardado en este teléfono. No se puede deshacer.", "The audio saved on this phone is deleted. This cannot be undone.")
        TrashType.FLOW -> et(
            "Se borran el flujo y sus {0} tarjetas en todos tus dispositivos. No se puede deshacer.",
            "The flow and its {0} cards are deleted on all your devices. This cannot be undone.", e.count,
        )
        TrashType.FOLDER -> et(
            "Se borran la carpeta y sus {0} notas en todos tus dispositivos. No se puede deshacer.",
            "The folder and its {0} notes are deleted on all your devices. This cannot be undone.", e.count,
        )
        else -> et("Se borra en todos tus dispositivos. No se puede deshacer.", "It is deleted on all your devices. This cannot be undone.")
    }
    val body = et("¿Eliminar «{0}» para siempre?", "Delete “{0}” forever?", e.title)
    val confirm = remember(actions, e) {
        { actions.purge(e) }
    }
    PurgeConfirm(body, warning, state, confirm)
}

/** Bulk confirmation with the real counts. */
@Composable
private fun PurgeAllSheet(list: List<TrashEntry>, state: ActivityState, actions: ActivityActions) {
    // With three entries, one of them a recording, the text is the body for 3 followed by the
    // recordings sentence for 1. With no recordings, that sentence is left out.
    val recordingCount = list.count { it.type == TrashType.RECORDING }
    val warning =
        stringResource(R.string.trash_purge_all_body, list.size) +
            if (recordingCount > 0) " " + stringResource(R.string.trash_purge_all_recordings, recordingCount) else ""
    val head = stringResource(R.string.trash_purge_all_title)
    // Purges every entry in the captured list with one call each, in list order.
    val confirm = remember(list, actions) { { list.forEach(actions.purge) } }
    PurgeConfirm(head, warning, state, confirm)
}

/**
 * Shared copy+control of both irreversible confirmations: Cancel returns to
 * the sheet underneath (or closes).
 */
@Composable
private fun PurgeConfirm(head: String, warning: String, state: ActivityState, confirm: () -> Unit) {
    val palette = LocalNotesPalette.current
    // Clears every field, including under and purgeAll, so no sheet is shown afterwards.
    val cancel = remember(state) {
        {
            state.sheet = ActivitySheet.None
            state.under = ActivitySheet.None
            state.purge = null
            state.purgeAll = emptyList()
        }
    }
    // Moves back to the sheet recorded underneath, such as Trash when the confirmation was opened
    // from TrashActions. Purge stays set while a sheet underneath exists and is cleared only when
    // none is left.
    val executeThenClose = remember(state) {
        {
            state.sheet = state.under
            state.under = ActivitySheet.None
            state.purgeAll = emptyList()
            if (state.sheet == ActivitySheet.None) state.purge = null
        }
    }
    // Dismissing the half sheet takes the same path as the Cancel button, while onClosed does the
    // full reset.
    HalfSheet(onDismiss = executeThenClose, onClosed = cancel) {
        STitle(head)
        Text(warning, color = palette.muted)
        Row {
            TextButton(onClick = executeThenClose) { Text(et("Cancelar", "Cancel")) }
            // Runs the purge first and then the full reset, so the user never returns to the sheet
            // underneath after deleting.
            TextButton(onClick = { confirm(); cancel() }) { Text(et("Eliminar", "Delete"), color = palette.danger) }
        }
    }
}
