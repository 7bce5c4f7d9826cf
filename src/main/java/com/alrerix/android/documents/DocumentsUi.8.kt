/*
 * Shows a spreadsheet-like document in a half sheet, with a small preview, a choice of output
 * format and a button to capture it into a note. Three remembered values drive both the preview
 * and the capture: the selected sheet, table or text format, and whether to take all sheets. The
 * preview shows up to four rows and four columns of the selected sheet. On capture, the chosen
 * content is turned into text by serializeTableDoc or serializeSheet and passed to onCapture with
 * the note.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.CaptureCta
import com.alrerix.android.ui.LibraryChip
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.PillTabs

@Composable
private fun TableSheetView(
    table: DocSheet.Table,
    palette: NotesPalette,
    onCapture: (String, String) -> Unit,
    onClose: () -> Unit,
) {
    // Index into table.sheets. It starts at the first sheet and only changes through the tabs,
    // which appear only when there is more than one sheet.
    var sheetIndex by remember { mutableIntStateOf(0) }
    // True gives the selected sheet in "table" format, false in "text". It is ignored when
    // allSheets is on.
    var asTable by remember { mutableStateOf(true) }
    // When true, capture takes every sheet as text, whatever asTable says.
    var allSheets by remember { mutableStateOf(false) }

    HalfSheet(
        title = table.name,
        palette = palette,
        onClose = onClose,
    ) {
        // weight with fill = false lets the scrolling column shrink, so the capture button below
        // stays inside the sheet.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
            if (table.sheets.size > 1) {
                PillTabs(
                    tabs = table.sheets.mapIndexed { i, s -> tr("Hoja {1} · {0}", "Sheet {1} · {0}", s.name, i + 1) },
                    selected = sheetIndex,
                    onSelect = { sheetIndex = it },
                )
            }
            // Preview compacto: primeras filas.
            val rows = table.sheets[sheetIndex].rows.take(4)
            // Column count is the widest previewed row, capped at 4. For example, rows of 2, 6 and
            // 3 cells give 4 columns.
            val maxCols = rows.maxOf { it.size }.coerceAtMost(4)
            Column(
                Modifier.padding(horizontal = 16.dp).fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp)).border(1.dp, palette.edge, RoundedCornerShape(12.dp)),
            ) {
                // Row 0 is the header, with the surface background and semibold text. Each later
                // row gets a divider above it.
                rows.forEachIndexed { idx, r ->
                    if (idx > 0) HorizontalDivider(color = palette.alt)
                    Row(
                        Modifier.fillMaxWidth()
                            .background(if (idx == 0) palette.surface else Color.Transparent)
                            .padding(horizontal = 10.dp, vertical = 7.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        (0 until maxCols).forEach { c ->
                            val cell = r.getOrElse(c) { "" }
                            // Short rows get empty strings for missing cells so the columns line
                            // up. The first column has weight 1.4 and the others 1.
                            NText(
                                cell, fontSize = 12,
                                fontWeight = if (idx == 0) FontWeight.SemiBold else FontWeight.Normal,
                                modifier = Modifier.weight(if (c == 0) 1.4f else 1f),
                                maxLines = 1,
                            )
                        }
                    }
                }
            }
            Row(Modifier.padding(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 0.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // These two chips share asTable, so only one of them is ever selected.
                LibraryChip(tr("Como tabla", "As a table"), asTable, minHeight = 48) { asTable = true }
                LibraryChip(tr("Como texto", "As text"), !asTable, minHeight = 48) { asTable = false }
                if (table.sheets.size > 1) {
                    // This chip is shown only for several sheets, so with one sheet allSheets
                    // stays false.
                    LibraryChip(tr("Todas las hojas", "All sheets"), allSheets, minHeight = 48) { allSheets = !allSheets }
                }
            }
            NText(
                tr("También CSV, TSV y presentaciones: cada diapositiva entra como sección.",
                   "Also CSV, TSV and presentations: each slide enters as a section."),
                fontSize = 12, color = palette.ter,
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            )
        }
        // The label depends only on whether intoNote is set. The capture path below does not read
        // intoNote.
        val captureLabel = if (table.intoNote != null) tr("Insertar en la nota", "Insert into the note")
        else tr("Crear la nota", "Create the note")
        CaptureCta(
            label = captureLabel,
            note = "",
            onClick = { note ->
                val text = when {
                    // allSheets comes first and serializes the whole document as text. Otherwise
                    // only the selected sheet is serialized, in the format asTable picks.
                    allSheets -> serializeTableDoc(table.name, table.sheets, "text")
                    else -> serializeSheet(table.sheets[sheetIndex], if (asTable) "table" else "text")
                }
                onCapture(text, note)
            },
        )
    }
}
