/*
 * Builds two Compose sheets for documents: the body of the OCR half sheet, and a half sheet that
 * previews a spreadsheet and imports it into cells. In the OCR body, the caller owns the
 * page-choice state through a MutableState, and the footer button works out its page count from
 * fewPages, total and pages. It then reports that count through onRecognize. The table sheet keeps
 * its own remembered selection state, previews the selected sheet's rows, and hands the chosen
 * page index to onImport.
 */
package com.alrerix.android.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.R
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.CaptureCta
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.PlayPlanWebLine
import com.alrerix.android.ui.creditsLabel

// Body of the OCR half sheet: the page choices (unless every page is read anyway) and the recognize button.
@Composable
internal fun ColumnScope.OcrSheetContent(
    fewPages: Boolean,
    total: Int,
    pages: Int,
    onRecognize: (Int) -> Unit,
    credits: Int,
    heading: String,
    detail: String,
    onSeeAllPages: (() -> Unit)?,
    firstPagesChosen: MutableState<Boolean>,
) {
    // weight(1f, fill = false) lets the scrolling choices shrink when space runs short without
    // stretching them, so the CaptureCta placed after this Column stays on screen.
    Column(modifier = Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
        SheetLead("document_scanner", heading, detail)
        // When fewPages is true every page is read anyway, so no page choice is offered and only a
        // spacer is drawn.
        if (!fewPages) {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A pages value of zero or less hides the "first pages" card, because there would
                // be nothing to choose.
                if (pages > 0) {
                    ChoiceCard(
                        "auto_stories",
                        tr("Solo las primeras {0} páginas", "Only the first {0} pages", pages),
                        tr(
                            "{0} créditos · las demás no entran a la nota",
                            "{0} credits · the others stay out of the note",
                            DocumentConverter.creditsFor(credits, total, pages),
                        ),
                        firstPagesChosen.value,
                        null,
                    ) { firstPagesChosen.value = true }
                }
                // Passing a null callback hides the plans card; it is always drawn unselected and
                // only runs onSeeAllPages when tapped.
                if (onSeeAllPages != null) {
                    ChoiceCard(
                        "workspace_premium",
                        tr("Todas, con más créditos", "All of them, with more credits"),
                        stringResource(R.string.cui_see_plans),
                        false,
                        null,
                    ) { onSeeAllPages() }
                }
                PlayPlanWebLine()
            }
        } else {
            Spacer(Modifier.height(16.dp))
        }
    }
    // Example: with fewPages true and total 12, this is 12; with fewPages false, total 40 and
    // pages 5, it is 5, whatever the card state.
    val effectivePages = if (fewPages) total else pages
    // Zero or negative counts show the no-credits text; exactly one uses the singular wording.
    val footer = when {
        effectivePages <= 0 -> tr("Sin créditos", "No credits")
        effectivePages == 1 -> tr("Reconocer 1 página", "Recognize 1 page")
        else -> tr("Reconocer {0} páginas", "Recognize {0} pages", effectivePages)
    }
    // The button is enabled only for a positive page count, and takeIf drops the credits label to
    // null unless both that count and credits are positive.
    CaptureCta(
        footer,
        "",
        { onRecognize(effectivePages) },
        effectivePages > 0,
        creditsLabel(DocumentConverter.creditsFor(credits, total, effectivePages))
            .takeIf { effectivePages > 0 && credits > 0 },
    )
}

@Composable
fun TableSheetView(table: DocSheet.Table, onImport: (page: Int, allPages: Boolean) -> Unit, onDismiss: () -> Unit) {
    val palette = LocalNotesPalette.current
    // Indexes table.sheets and is changed only by the sheet cards below, so it stays 0 when there
    // is at most one sheet.
    var pageIndex by remember { mutableIntStateOf(0) }
    // True selects the "New {0} table" card and false selects "New table at the end"; tapping
    // either card flips this one flag.
    var targetCurrent by remember { mutableStateOf(true) }
    var allPages by remember { mutableStateOf(false) }
    HalfSheet(
        tr("Importar {0}", "Import {0}", table.doc.name),
        onDismiss,
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(tr("¿Qué querés importar a las celdas?", "What do you want to import to cells?"), fontFamily = Grotesk, fontSize = 17.sp, lineHeight = 22.sp, fontWeight = FontWeight.Bold, color = Color.White)
            // Sheet cards appear only when there is more than one sheet, so a single sheet is
            // imported without a choice.
            if (table.sheets.size > 1) {
                table.sheets.forEachIndexed { idx, sheet ->
                    ChoiceCard(
                        "table_chart",
                        sheet.name,
                        when {
                            // Exactly one row takes the singular label; every other count, zero
                            // included, uses the plural template.
                            sheet.rows.size == 1 -> tr("1 fila", "1 row")
                            else -> tr("{0} filas", "{0} rows", sheet.rows.size)
                        },
                        idx == pageIndex,
                        null,
                    ) { pageIndex = idx }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Icon(painterResource(R.drawable.ic_material_table_rows), null, Modifier.size(17.dp), tint = Color(0xFFB8A6FF))
                Text(
                    text = tr("El primer renglón será el título de columna.", "The first row will be the column header."),
                    fontFamily = TommySoft,
                    fontSize = 12.5.sp,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.Bold,
                    color = TextSoft,
                )
            }
            // With no sheets it falls back to table.rows, so pageIndex is never used to index an
            // empty list.
            val current = if (table.sheets.isEmpty()) table.rows else table.sheets[pageIndex].rows
            // The header and body are built from the same rows, so the preview columns line up
            // with the selected sheet.
            TableGrid(DocumentConverter.tablePreviewBody(current, 2, 6), DocumentConverter.previewHeader(current, 6), palette)
            ChoiceCard("grid_view", tr("Nueva tabla {0}", "New {0} table", table.doc.suggestedTitle), "", targetCurrent, null) { targetCurrent = true }
            ChoiceCard("add_circle", tr("Nueva tabla al final", "New table at the end"), "", !targetCurrent, null) { targetCurrent = false }
        }
        Column(modifier = Modifier.background(palette.Surface1)) {
            androidx.compose.material3.HorizontalDivider(color = palette.Hairline)
            // The button is always enabled and reports the current pageIndex together with
            // allPages, which starts false.
            CaptureCta(tr("Importar", "Import"), "", { onImport(pageIndex, allPages) }, true, null)
        }
    }
}
