/*
 * Renders the lower part of a flow card in Compose: the card's property fields, an activity
 * section with a manual-log button, and a file list with open and delete chips per attachment.
 * Button presses either set fields on the shared FlowsState (editValue, sheet, deletingFile) or
 * hand the work to FlowActions. Every label comes from tr with a Spanish and an English text.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.FlowRecord
import com.alrerix.android.flows.FlowSheet
import com.alrerix.android.flows.FlowsModel
import com.alrerix.android.flows.tr

// Property content of a card: the field section shown after the properties.
@Composable
internal fun flowCardPropertiesContent(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    card: FlowRecord,
    template: FlowRecord?,
) {
    FlowCardFieldsAfter(model, state, actions, card, template, withFields = true)
}

@Composable
private fun FlowCardFoot(
    model: FlowsModel,
    state: FlowsState,
    actions: FlowActions,
    card: FlowRecord,
) {
    // Attachments are read once, so the count in the Files header and the list below come from the
    // same list in each composition.
    val attachments = model.attachments(card)

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 8.dp, bottom = 16.dp)
            .testTag("card-foot"),
    ) {
        LibrarySection(
            title = tr("Actividad", "Activity"),
            action = tr("Registro manual", "Manual log"),
            true,
            onAction = remember(state) {
                {
                    // The edit value is cleared before the Record sheet is opened, so the sheet
                    // starts empty instead of showing text left from an earlier edit.
                    state.editValue = ""
                    state.sheet = FlowSheet.Record
                }
            },
        )
        FlowCardActivity(model, state, actions, card)

        Spacer(Modifier.height(16.dp))
        LibrarySection(
            title = "${tr("Archivos", "Files")} · ${attachments.size}",
            action = tr("Añadir archivo", "Add file"),
            true,
            onAction = remember(actions, card) { { actions.attach(card) } },
        )
        FlowCardFiles(state, actions, attachments)
    }
}

@Composable
private fun FlowCardFiles(
    state: FlowsState,
    actions: FlowActions,
    attachments: List<FlowRecord>,
) {
    val palette = LocalNotesPalette.current
    attachments.forEach { attachment ->
        LibraryCard(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp).fillMaxWidth(),
        ) {
            NText(attachment.text("name"), size = 14)
            NText(
                flowSize(attachment.number("sizeBytes").toLong()),
                size = 12,
                color = palette.ter,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                modifier = Modifier.padding(top = 4.dp),
            ) {
                LibraryChip(
                    label = tr("Abrir o descargar", "Open or download"),
                    icon = "download",
                    onPress = remember(actions, attachment) { { actions.openAttachment(attachment) } },
                )
                LibraryChip(
                    label = tr("Eliminar archivo", "Delete file"),
                    icon = "delete",
                    onPress = remember(state, attachment) {
                        { state.deletingFile = attachment }
                    },
                )
            }
        }
    }
    // With an empty list the loop draws nothing, so this message is the only content under the
    // Files header.
    if (attachments.isEmpty()) {
        FlowEmpty(tr("La tarjeta aún no tiene archivos.", "The card has no files yet."))
    }
}
