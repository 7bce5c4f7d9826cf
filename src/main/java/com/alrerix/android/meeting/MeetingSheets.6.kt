/*
 * Builds the Compose content for a meeting room's options: a list of option rows with their
 * current values, a few action rows, and a sheet for choosing where the meeting is saved. Both
 * composables read their state from model.options and never change it themselves. Every tap is
 * reported as a RoomAct through the onAct callback, which the caller handles.
 */
package com.alrerix.android.meeting

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LibraryAction
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.OptionRow
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et

/** A choice offered in the destination sheet. */
private data class DestinationChoice(
    val value: String,
    val label: String,
)

/**
 * An empty value stands for a new note. It also matches a blank options.destination, so "Nota
 * nueva" shows as selected by default.
 */
private val DESTINATIONS = listOf(
    DestinationChoice("", "Nota nueva"),
    DestinationChoice("notes", "Nota existente"),
)

/** The recording options: save destination, language, target language and summary rows,
 *  followed by the note, recording notice and reload actions.
 */
@Composable
private fun RecordingOptions(model: MeetingRoomModel, onAct: (RoomAct) -> Unit) {
    val options = model.options
    val yes = et("Sí", "Yes")
    val no = et("No", "No")

    // Each row carries its action, the shown value and the option key it reports.
    fun row(icon: String, label: String, value: String, key: String) = Triple(
        LibraryAction(
            icon = icon,
            onClick = { onAct(RoomAct.Option(key)) },
            label = label,
        ),
        value,
        key,
    )

    /**
     * Blank or null option values are given readable defaults. A blank destination shows "New
     * note", a blank language shows "Detect", a null target shows the localized "No", and summary
     * shows Yes or No.
     */
    val rows = listOf(
        row("download", et("Guardar en", "Save to"), options.destination.ifBlank { et("Nota nueva", "New note") }, "destination"),
        row("language", et("Idioma", "Language"), options.language.ifBlank { et("Detectar", "Detect") }, "language"),
        row("translate", et("Idioma destino", "Target language"), options.target ?: no, "target"),
        row("summarize", et("Agregar resumen", "Add summary"), if (options.summary) yes else no, "summary"),
    )
    val palette = LocalNotesPalette.current

    Column(modifier = Modifier.fillMaxWidth()) {
        // Each Triple is destructured here. A divider goes before every row except the first, so
        // four rows get three dividers. The key also builds the test tag, for example
        // "meeting-option-summary".
        rows.forEachIndexed { index, (action, value, key) ->
            if (index > 0) {
                HorizontalDivider(
                    modifier = Modifier.padding(horizontal = WaTokens.Space.s20),
                    thickness = 1.dp,
                    color = palette.edge,
                )
            }
            OptionRow(
                row = action,
                value = value,
                leading = true,
                testTag = "meeting-option-$key",
            )
        }
        // Hint placed under the option rows, right after the summary row.
        NText(
            text = et("El resumen se aplica al terminar.", "The summary applies when you finish."),
            size = 12,
            tone = palette.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                top = WaTokens.Space.s4,
                end = WaTokens.Space.s20,
                bottom = WaTokens.Space.s8,
            ),
        )
        // Separates the four valued option rows from the action rows below, which show no value.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = WaTokens.Space.s20),
            thickness = 1.dp,
            color = palette.edge,
        )
        OptionRow(
            row = LibraryAction(
                icon = "description",
                label = et("Ir a mi nota", "Go to my note"),
                onClick = { onAct(RoomAct.GoToNote) },
            ),
            testTag = "meeting-option-note",
        )
        OptionRow(
            row = LibraryAction(
                icon = "campaign",
                label = et("Copiar aviso de grabación", "Copy recording notice"),
                onClick = { onAct(RoomAct.CopyWarning) },
            ),
            testTag = "meeting-option-copy-warning",
        )
        // Reload does not run directly. It opens the CONFIRM_RELOAD sheet, so the user must
        // confirm first.
        OptionRow(
            row = LibraryAction(
                icon = "refresh",
                label = et("Recargar la página", "Reload the page"),
                onClick = { onAct(RoomAct.Open(RoomSheet.CONFIRM_RELOAD)) },
            ),
            testTag = "meeting-option-reload",
        )
    }
}

/** Sheet for choosing where the meeting is saved. */
@Composable
private fun DestinationSheet(model: MeetingRoomModel, onAct: (RoomAct) -> Unit) {
    val options = model.options
    // The sheet's rows and hint are passed as the trailing content lambda.
    RoomSheet("destination", et("Guardar en", "Save to"), onAct) {
        // A row is selected only when the stored destination equals its value exactly. The empty
        // value becomes "new" in the test tag, giving "meeting-destination-new" and
        // "meeting-destination-notes". A tap reports SetDestination with the raw value, which may
        // be empty.
        DESTINATIONS.forEach { item ->
            SheetRow(
                label = item.label,
                selected = options.destination == item.value,
                testTag = "meeting-destination-${item.value.ifEmpty { "new" }}",
                onClick = { onAct(RoomAct.SetDestination(item.value)) },
            )
        }
        // Footer text shown below the destination choices, using the palette's ter tone.
        NText(
            text = "Dónde se guarda la transcripción cuando termines.",
            size = 12,
            tone = LocalNotesPalette.current.ter,
            modifier = Modifier.padding(
                start = WaTokens.Space.s20,
                top = WaTokens.Space.s4,
                end = WaTokens.Space.s20,
            ),
        )
    }
}
