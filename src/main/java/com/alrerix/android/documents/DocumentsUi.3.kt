/*
 * Renders the documents feature's bottom sheets from state held in DocumentsViewModel.
 * DocumentSheets switches on docs.sheet and gives each sheet the view-model calls that act on it.
 * OpenFilesSheet builds the list of choices for the files waiting in docs.pending, and each choice
 * only calls beginOpen with a Route, leaving the work to the model. originLabel turns the first
 * pending file's origin into a short caption. All text goes through tr with a Spanish and an
 * English string, and {0} takes a count.
 */
package com.alrerix.android.documents

import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.Access
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.LocalPlayEdition
import com.alrerix.android.ui.WaIcon
import com.alrerix.android.ui.WaType

// Shows the sheet the documents model currently asks for.
@Composable
fun DocumentSheets(docs: DocumentsViewModel) {
    when (val sheet = docs.sheet) {
        // The Choose sheet appears only when pending holds files. With an empty list nothing is
        // drawn, which also keeps OpenFilesSheet from calling first() on an empty list.
        DocSheet.Choose -> if (docs.pending.isNotEmpty()) OpenFilesSheet(docs)
        is DocSheet.Ocr -> {
            val context = LocalContext.current
            // stringResource can only be read during composition, so the message is fetched here
            // and captured by the click lambda below.
            val web = stringResource(R.string.account_browser_failed)
            // The billing link is not offered in the Play edition.
            val onBrowser: (() -> Unit)? =
                if (LocalPlayEdition.current) null
                else { {
                    try {
                        // The billing address is built from the path and the first locale of the
                        // current configuration.
                        val url = Access.webAddress("/dashboard/billing", context.resources.configuration.locales[0])
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (cause: Exception) {
                        // Any exception from building or starting the intent is logged and turned
                        // into an error notice instead of crashing. This includes the case where
                        // no app can handle ACTION_VIEW.
                        Log.e("Documents", "Browser unavailable", cause)
                        docs.notice = DocNotice(web, error = true)
                    }
                } }
            // The lambda captures this sheet, so recognize receives the sheet that was shown
            // together with the chosen page.
            OcrSheet(sheet, { page -> docs.recognize(sheet, page) }, docs::skipOcr, onBrowser)
        }
        is DocSheet.Table -> TableSheetView(sheet, { page, ocr -> docs.importTable(sheet, page, ocr) }, docs::closeSheet)
        is DocSheet.Report -> ReportSheet(sheet.view, sheet.view.conversion != null || sheet.view.pdf || sheet.view.markdown.isNotBlank(), {
            // The sheet is cleared before addToNotes runs. If addToNotes sets a new sheet,
            // clearing in this order means that new sheet is not erased afterwards.
            docs.sheet = null
            docs.addToNotes(sheet.view)
        }, docs::closeSheet)
        is DocSheet.Password -> PasswordSheet(sheet, { text, ocr -> docs.unlock(sheet.view, text, ocr) }, {
            docs.closeSheet()
            // When the password sheet is dismissed, the view is also closed if it is still locked.
            // This means a document that was never unlocked is not left open.
            if (sheet.view.locked) docs.closeView()
        })
        is DocSheet.More -> MoreSheet(docs, sheet.view)
        // With no sheet requested, nothing is drawn.
        null -> Unit
    }
}

/** Asks what to do with the pending files. */
@Composable
fun OpenFilesSheet(model: DocumentsViewModel) {
    val pal = LocalNotesPalette.current
    // first() throws on an empty list. DocumentSheets only calls this composable when pending is
    // not empty.
    val first = model.pending.first()
    val count = model.pending.size
    // True only while a note is open. It decides whether the Extract choice is shown.
    val target = model.openedNote() != null

    HalfSheet(
        title = if (count == 1) tr("Abrir un archivo", "Open a file")
        else tr("Abrir {0} archivos", "Open {0} files", count),
        onDismiss = model::dismissChoice,
    ) {
        // What is being opened, and from where.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                documentIcon(first.mime()),
                contentDescription = null,
                tint = pal.accent,
                modifier = Modifier.size(38.dp),
            )
            Spacer(Modifier.width(12.dp))
            // weight(1f) lets the column take the rest of the row's width, so a long file name is
            // cut with an ellipsis after two lines.
            Column(Modifier.weight(1f)) {
                Text(
                    if (count == 1) first.name
                    else tr("{0} archivos", "{0} files", count),
                    style = WaType.labelBold,
                    color = pal.textPrimary,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The caption uses only the first file's origin and its duplicates count.
                Text(
                    originLabel(first.origin, first.duplicates),
                    style = WaType.smallCaption,
                    color = pal.textSecondary,
                )
            }
        }

        // Extracting into a note is offered only when a note is open.
        if (target) {
            ChoiceRow(
                icon = WaIcon.Sparkle,
                title = tr("Extraer su contenido", "Extract its content"),
                subtitle = tr("Se puede agregar a la nota abierta", "Can be added to the open note"),
                onClick = { model.beginOpen(Route.EXTRACT) },
            )
        }
        ChoiceRow(
            icon = WaIcon.Note,
            title = if (count == 1) tr("Nota nueva", "New note")
            else tr("Una nota por archivo", "One note per file"),
            subtitle = tr("Abre el contenido en una hoja nueva", "Opens the content on a new sheet"),
            onClick = { model.beginOpen(Route.OPEN) },
        )
        ChoiceRow(
            icon = WaIcon.Lock,
            title = tr("Guardar sin abrir", "Save without opening"),
            subtitle = tr("Queda en Documentos", "Stays in Documents"),
            onClick = { model.beginOpen(Route.SAVE) },
        )
        // Only the first pending file's MIME type decides whether the PDF actions appear. Convert,
        // OCR, Compress and Protect are locked when more than one file is pending, while Remove
        // metadata stays available.
        if (first.mime() == "application/pdf") {
            // These actions only apply to a PDF.
            ChoiceRow(
                icon = WaIcon.DocText,
                title = tr("Pasar a Word editable", "Convert to editable Word"),
                subtitle = tr(
                    "Genera un DOCX editable que se descarga en Descargas/AlreRix Docs",
                    "Writes an editable DOCX that downloads into Downloads/AlreRix Docs",
                ),
                badge = true,
                locked = model.pending.size > 1,
                onClick = { model.beginOpen(Route.CONVERT) },
            )
            ChoiceRow(
                icon = WaIcon.Sparkle,
                title = tr("Extraer texto con OCR", "Extract text with OCR"),
                subtitle = tr("Para un PDF escaneado o una foto", "For a scanned PDF or a photo"),
                badge = true,
                locked = model.pending.size > 1,
                onClick = { model.beginOpen(Route.OCR) },
            )
            ChoiceRow(
                icon = WaIcon.Metadata,
                title = tr("Quitar metadatos", "Remove metadata"),
                subtitle = tr("Borra autor, fechas y software; queda en Documentos", "Strips author, dates and software; stays in Documents"),
                onClick = { model.beginOpen(Route.METADATA) },
            )
            ChoiceRow(
                icon = WaIcon.File,
                title = tr("Comprimir", "Compress"),
                subtitle = tr("Texto y portada perfectos; una foto grande solo se aligera", "Perfect text and cover; a big photo is only lightened"),
                badge = true,
                locked = model.pending.size > 1,
                onClick = { model.beginOpen(Route.COMPRESS) },
            )
            ChoiceRow(
                icon = WaIcon.Lock,
                title = tr("Proteger con contraseña", "Protect with a password"),
                subtitle = tr("Una copia nueva; el original no se toca", "A new copy; the original is untouched"),
                badge = true,
                locked = model.pending.size > 1,
                onClick = { model.beginOpen(Route.PROTECT) },
            )
        }
    }
}

/**
 * compared is read only for COMPARE. A positive value reports how many files are already in Notes,
 * so 3 gives "3 already in Notes". Zero or less falls back to the same caption FOLDER uses.
 */
private fun originLabel(origin: DocOrigin, compared: Int): String = when (origin) {
    DocOrigin.SHARE -> tr("desde Compartir", "from Share")
    DocOrigin.OPEN_WITH -> tr("desde otra app", "from another app")
    DocOrigin.PHONE -> tr("desde el teléfono", "from the phone")
    DocOrigin.FOLDER -> tr("desde una carpeta", "from a folder")
    DocOrigin.DRIVE -> tr("desde Google Drive", "from Google Drive")
    DocOrigin.COMPARE ->
        if (compared > 0) tr("{0} ya están en Notas", "{0} already in Notes", compared)
        else tr("desde una carpeta", "from a folder")
}
