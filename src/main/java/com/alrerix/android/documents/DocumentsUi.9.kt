/*
 * Builds the compatibility report for a document and shows it in a half sheet. `reportLines` turns
 * a `DocView` and a tab number into icon, color and text lines, and each line's text comes from
 * `tr` in both Spanish and English. `ReportSheet` keeps the selected tab in a remembered int state
 * starting at 0 and passes it, with the view and callbacks, to `reportSheetContent`. The small
 * helpers read these Compose states at call time.
 */
package com.alrerix.android.documents

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.localNotesPalette

/**
 * The string argument is ignored. When the first flag is set the index is replaced by null, so
 * with first true and index 3 the call is onSelect(null, second); with first false it is
 * onSelect(3, second).
 */
private fun tableSheetViewCallback(onSelect: (Int?, Boolean) -> Unit, first: MutableState<Boolean>, index: MutableIntState, second: MutableState<Boolean>, it: String) {
    onSelect(
        if (tableSheetViewFirstFlag(first)) null else tableSheetViewIndex(index),
        tableSheetViewSecondFlag(second)
    )
}

// Builds the compatibility lines for a report tab: 0 is content, 1 is access, any other is editing.
@Composable
private fun reportLines(view: DocView, tab: Int): List<ReportLine> {
    val palette = localNotesPalette.current
    val inspection = view.inspection
    // Every line is built through these three helpers, so each icon gets its palette color: ok for
    // check marks, warn for warnings, and ter for icons chosen by the caller.
    val okLine = { text: String -> ReportLine("check_circle", palette.ok, text) }
    val warnLine = { text: String -> ReportLine("warning", palette.warn, text) }
    val iconLine = { icon: String, text: String -> ReportLine(icon, palette.ter, text) }
    return when (tab) {
        // listOfNotNull drops the null branches, so this tab always starts with the text line and
        // then adds only the warnings whose inspection counts or flags are set. For example,
        // images = 3 picks the plural text with 3 substituted for {0}, and images = 1 picks the
        // singular text. A null conversion counts as no OCR because of the == true check.
        0 -> listOfNotNull(
            okLine(tr("Texto, títulos y listas", "Text, headings and lists")),
            if (inspection.images > 0) warnLine(
                if (inspection.images == 1) tr(
                    "1 imagen no encontrada, el aviso se conserva",
                    "1 image not found, the notice is kept",
                ) else tr(
                    "{0} imágenes no encontradas, el aviso se conserva",
                    "{0} images not found, the notice is kept",
                    inspection.images,
                )
            ) else null,
            if (inspection.tables > 0) warnLine(tr("Las tablas entran como texto", "Tables enter as text")) else null,
            if (inspection.comments || inspection.trackedChanges)
                warnLine(tr("Comentarios y control de cambios se quedan en el original", "Comments and tracked changes stay in the original")) else null,
            if (view.conversion?.needsOcr == true)
                warnLine(tr("No tiene texto: hay que reconocerlo", "It has no text: it has to be recognized")) else null,
            if (inspection.macros)
                iconLine("code_off", tr("Macros guardadas tal cual en el original, nunca se ejecutan", "Macros kept as they are in the original, they never run"))
            else null,
        )
        // A lock from either the view or the inspection shows the lock line instead of the open
        // line. The permissions line is always added, so this tab has two or three lines.
        1 -> listOfNotNull(
            if (view.locked || inspection.encrypted)
                iconLine("lock", tr("Tiene contraseña", "It has a password"))
            else okLine(tr("Se abre sin contraseña", "It opens without a password")),
            if (inspection.signed) warnLine(tr(
                "Tiene firma digital. La nota es una copia y la firma del original no cambia",
                "It has a digital signature. The note is a copy and the signature of the original does not change",
            )) else null,
            iconLine("policy", tr(
                "Los permisos de abrir, modificar, copiar e imprimir se consultan desde la app de escritorio",
                "Open, edit, copy and print permissions are checked from the desktop app",
            )),
        )
        else -> if (view.editable && view.inPlace) listOf(
            okLine(tr(
                "Editar guarda en el mismo archivo, en su formato, su codificación y sus saltos de línea",
                "Edit saves in the same file, in its format, its encoding and its line breaks",
            )),
            okLine(tr(
                "Si el archivo cambió fuera de Alrerix, no se guarda encima",
                "If the file changed outside Alrerix, it is not overwritten",
            )),
            okLine(tr(
                "Agregar a Notas crea una nota nueva y el archivo no cambia",
                "Add to Notes creates a new note and the file does not change",
            )),
        ) else if (view.editable) listOf(
            okLine(tr(
                "Editar guarda una copia en Markdown, texto, Word o PDF, y en CSV si es una sola tabla",
                "Edit saves a copy in Markdown, text, Word or PDF, and in CSV when it is a single table",
            )),
            okLine(tr("El archivo original no cambia", "The original file does not change")),
            iconLine(
                "save",
                tr("Guardar encima del original se hace desde la app de escritorio. El teléfono no escribe este archivo sin perder parte de su formato", "Saving over the original is done from the desktop app. The phone does not write this file without losing part of its format"),
            ),
        ) else listOf(
            okLine(tr("Se crea una nota nueva de Alrerix", "A new Alrerix note is created")),
            okLine(tr("El archivo original no cambia", "The original file does not change")),
            iconLine(
                "save",
                tr("Guardar en el formato original: ", "Saving in the original format: ") +
                    desktopOnlyReason().replaceFirstChar { it.lowercase() },
            ),
        )
    }
}

/**
 * The sheet title puts the document type label into {0}. Closing the sheet calls onDismiss.
 */
@Composable
fun ReportSheet(view: DocView, canCreate: Boolean, onCreate: () -> Unit, onDismiss: () -> Unit) {
    val palette = localNotesPalette.current
    // remember keeps the selected tab across recompositions, and it starts at 0, the content tab.
    val pick = remember { mutableIntStateOf(0) }
    HalfSheet(title = tr("Compatibilidad · {0}", "Compatibility · {0}", view.doc.type.label), onClose = onDismiss) {
        // The HalfSheet receiver scope is passed on as this, so the content is laid out inside the
        // sheet.
        reportSheetContent(pick, view, canCreate, onCreate, palette, onDismiss, this)
    }
}

/**
 * This reads intValue at call time, so a caller inside composition sees the current tab and
 * recomposes when it changes.
 */
private fun reportSheetIndex(state: MutableIntState): Int {
    return state.intValue
}
