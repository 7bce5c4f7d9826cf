/*
 * Builds the body of a sheet shown when incoming files are opened: a scrolling area with a header
 * for the first file, three choice cards and, for several files, an apply-to-all toggle, followed
 * by a fixed confirm button. All state lives in the DocumentsViewModel. The cards write
 * model.choice, the toggle row writes model.applyAll, and the button calls model.confirm().
 * model.reason decides for each choice and document whether something blocks it, and the same
 * check gates the button.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.alrerix.android.flows.tr
import com.alrerix.android.ui.CaptureCta
import com.alrerix.android.ui.FormatSymbol
import com.alrerix.android.ui.LibrarySwitch
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette

/**
 * Declared on ColumnScope so that weight is available and the scrolling column and the button
 * stack inside the caller's column.
 */
@Composable
fun ColumnScope.OpenFilesSheetContent(
    model: DocumentsViewModel,
    doc: IncomingDoc,
    fileCount: Int,
    palette: NotesPalette,
    noteOpen: Boolean,
) {
    // weight(1f, fill = false) lets this column shrink to its content but never take more than the
    // space left over, which keeps the button below on screen and gives verticalScroll the bounded
    // height it needs.
    Column(
        // La zona de opciones se desplaza; las acciones quedan fijas.
        Modifier
            .weight(1f, fill = false)
            .verticalScroll(rememberScrollState()),
    ) {
        // Encabezado de archivo — formato, nombre y de dónde vienen.
        Row(
            Modifier
                .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 8.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(palette.surface)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // A null result from formatVisual and a false word flag both reach FormatSymbol as
            // false through the == true comparison.
            val format = formatVisual(doc.type.ext)
            FormatSymbol(
                doc.type.icon,
                format?.word == true,
                26,
                palette.primary,
            )
            Column(Modifier.weight(1f)) {
                NText(doc.name, 14, weight = FontWeight.Medium, maxLines = 1)
                val origin = originLabel(model.origin, model.alreadyInNotes)
                // Only the first file is named. With fileCount 3, {1} becomes 2 and {0} the
                // origin, giving "and 2 more · " followed by the origin text.
                NText(
                    if (fileCount > 1) tr("y {1} más · {0}", "and {1} more · {0}", origin, fileCount - 1) else origin,
                    12,
                    color = palette.ter,
                    maxLines = 1,
                )
            }
        }
        // Cada choice: acento, título por lo que ES, subtítulo por lo que
        // pasa — y el motivo si queda fuera.
        for ((choice, accent, labels) in listOf(
            Triple(
                DocChoice.OPEN, "edit_document",
                tr("Abrir como documento", "Open as a document") to
                    tr(
                        "Se ve tal cual. Su texto se edita y el PDF solo se lee",
                        "Shown as it is. Its text can be edited and a PDF is only read",
                    ),
            ),
            Triple(
                DocChoice.CONVERT, "note_add",
                tr("Convertir en nota", "Convert into a note") to
                    if (noteOpen) {
                        // The CONVERT subtitle depends on noteOpen, so it changes when a note is
                        // open, while the title stays the same.
                        tr("El contenido entra a la nota abierta", "The content goes into the open note")
                    } else {
                        tr("El contenido entra a una nota nueva", "The content goes into a new note")
                    },
            ),
            Triple(
                DocChoice.ATTACH, "attach_file",
                tr("Adjuntar a la nota", "Attach to the note") to
                    tr("Queda como archivo dentro de la nota", "It stays as a file inside the note"),
            ),
        )) {
            // The reason is checked against this one document, so with several files a card can be
            // blocked by the first file alone.
            val reason = model.reason(choice, doc)
            val (title, subtitle) = labels
            // Tapping a card writes model.choice, which also selects the button label and enabled
            // check below.
            ChoiceCard(
                accent,
                title,
                subtitle,
                model.choice == choice,
                reason,
                Modifier.padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 6.dp),
                { model.choice = choice },
            )
        }
        // The toggle only appears for several files. With one file, applyAll cannot be changed
        // here and the button ignores it.
        if (fileCount > 1) {
            // Toda la fila alterna la opción, no solo el interruptor.
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clickable { model.applyAll = !model.applyAll }
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                NText(
                    tr("Usar esto para los {0} archivos", "Use this for the {0} files", fileCount),
                    13,
                    modifier = Modifier.weight(1f),
                )
                // The switch and the whole row write the same applyAll flag.
                LibrarySwitch(model.applyAll, { model.applyAll = it }, Modifier, false)
            }
        }
    }
    // The button is enabled when the current choice has no reason against it, or when applyAll is
    // on with several files. For example, a blocked choice with applyAll on is enabled for 3 files
    // but disabled for 1.
    CaptureCta(
        when (model.choice) {
            DocChoice.OPEN -> tr("Abrir", "Open")
            DocChoice.CONVERT -> tr("Convertir", "Convert")
            DocChoice.ATTACH -> tr("Adjuntar", "Attach")
        },
        "",
        { model.confirm() },
        // Activo si nada lo impide, o si se aplica a varios archivos.
        model.reason(model.choice, doc) == null || (model.applyAll && fileCount > 1),
    )
}
