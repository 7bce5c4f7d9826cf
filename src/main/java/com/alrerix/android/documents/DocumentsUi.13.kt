/*
 * Shows one opened document full screen and routes every user action to a DocumentsViewModel,
 * drawing content from a DocView. A fixed top bar holds back, name, a status line picked by
 * priority, share and More. The body then picks one mode: a spinner while loading, real PDF pages,
 * a blank area for a protected PDF, a text editor with save controls, or a read view of the
 * markdown on a paper-like sheet with an action footer. Edit mode is not a flag of its own: it is
 * the view model's draft being non-null while the view is editable. So edit, leaveEdit, save and
 * saveCopy work by changing that draft and the view.
 */
package com.alrerix.android.documents

import android.content.ClipData
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.CaptureCta
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.MarkdownText
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaSpinner
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.waElevation

/**
 * Rebuilds from docs and view on each recomposition and keeps no local state except the scroll
 * position; every button only calls into docs.
 */
@Composable
fun DocumentScreen(docs: DocumentsViewModel, view: DocView) {
    val p = LocalNotesPalette.current
    val context = LocalContext.current
    // When the view is not editable the draft is ignored. Back handling, the status line and the
    // body then treat the screen as not editing, even if docs.draft still holds text.
    val draft = if (view.editable) docs.draft else null
    // A non-empty result turns on both the notice banner of the read view and the "with notices"
    // status.
    val loses = losses(view.inspection)
    // Un PDF no protegido se muestra en sus páginas reales.
    val pages = docs.pages

    // Atrás sale de la edición si hay borrador; si no, cierra la vista.
    BackHandler {
        // The top-bar back arrow does the same thing, so both paths must change together or system
        // back and the arrow will act differently.
        if (draft != null) docs.leaveEdit(view) else docs.closeView()
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(p.alt)
            .pointerInput(Unit) {
                // Ningún toque atraviesa esta pantalla hacia la vista anterior.
                awaitEachGesture {
                    // The Main pass reaches children before this parent, so buttons and the editor
                    // inside still get their touches first. Whatever reaches here is then
                    // consumed. The loop never returns, so it runs until the pointerInput is
                    // cancelled.
                    do {
                        awaitPointerEvent(PointerEventPass.Main)
                            .changes.forEach { it.consume() }
                    } while (true)
                }
            }
            .testTag("document-screen"),
    ) {
        // ── Barra superior: volver, nombre, estado del documento y acciones.
        val statusLabel: String
        // Declared without values and set once in each branch below; Kotlin's definite assignment
        // makes every branch set all three.
        val statusColor: Color
        val statusIcon: String
        // The first match wins, so the order decides the label. For example, a PDF whose
        // inspection has losses shows "PDF · visual" because view.pdf is checked first. A draft on
        // a document with losses shows "with notices", not "editing".
        when {
            view.pdf && view.locked -> {
                statusLabel = tr("PDF · protegido", "PDF · protected"); statusColor = p.ter; statusIcon = "verified"
            }
            // Compared with true because conversion can be null; a null conversion skips this
            // branch.
            view.conversion?.needsOcr == true -> {
                statusLabel = tr("{0} · sin texto", "{0} · no text", view.doc.type.label)
                statusColor = p.ter; statusIcon = "verified"
            }
            view.pdf -> {
                statusLabel = tr("PDF · visual", "PDF · visual"); statusColor = p.flowContacted; statusIcon = "verified"
            }
            loses.isNotEmpty() -> {
                statusLabel = tr("{0} · con avisos", "{0} · with notices", view.doc.type.label)
                statusColor = p.warn; statusIcon = "info"
            }
            draft != null -> {
                statusLabel = tr("{0} · editando", "{0} · editing", view.doc.type.label)
                statusColor = p.primary; statusIcon = "edit"
            }
            // Reached only when nothing above matched, so a locked editable document with losses
            // still shows "with notices".
            view.editable && view.editLocked -> {
                statusLabel = tr("{0} · edición bloqueada", "{0} · editing locked", view.doc.type.label)
                statusColor = p.ter; statusIcon = "lock"
            }
            else -> {
                statusLabel = tr("{0} · compatible", "{0} · compatible", view.doc.type.label)
                statusColor = p.ok; statusIcon = "verified"
            }
        }
        // The 56dp height includes the 8dp top padding, leaving 48dp for the icons and the two
        // text lines.
        Row(
            Modifier.height(56.dp).fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TouchIcon("arrow_back", tr("Volver", "Back"), color = p.text, size = 24, onClick = {
                if (draft != null) docs.leaveEdit(view) else docs.closeView()
            })
            Column(Modifier.weight(1f)) {
                NText(view.doc.name, 15, weight = FontWeight.SemiBold, maxLines = 1)
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Symbol(statusIcon, 14, color = statusColor)
                    NText(statusLabel, 12, statusColor, maxLines = 1)
                }
            }
            // A null file means there is nothing to send, and a notice is shown instead of opening
            // the chooser.
            TouchIcon("ios_share", tr("Compartir el archivo", "Share the file"), touch = 44, onClick = {
                val file = shareDocumentFile(context, view.doc)
                if (file == null) docs.setNotice(tr("No hay archivo que compartir.", "No file to share.")) else {
                    // The document's MIME type and name go on the intent. The URI is set both as
                    // EXTRA_STREAM and as ClipData, so the read-permission flag covers it for
                    // whatever app the user picks.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = view.doc.mime
                        putExtra(Intent.EXTRA_STREAM, sharedDocumentUri(context, file))
                        clipData = ClipData.newRawUri(view.doc.name, sharedDocumentUri(context, file))
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // If no app can take the intent or starting it throws, the failure becomes a
                    // notice instead of a crash.
                    runCatching { context.startActivity(Intent.createChooser(send, null)) }
                        .onFailure { docs.setNotice(tr("No hay cómo compartir este archivo.", "There is no way to share this file.")) }
                }
            })
            // The locked-editing footer text points users here to unlock.
            TouchIcon("more_horiz", tr("Más", "More"), touch = 44, onClick = { docs.requestTypeSheet(view) })
        }

        when {
            // Abriendo: un indicador mientras se carga el documento.
            view.loading -> Box(
                Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center,
            ) {
                // Loading is checked before everything else, so nothing of the document appears
                // until it has opened.
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    WaSpinner(color = p.primary, touch = 28.dp)
                    NText(
                        tr("Abriendo {0}…", "Opening {0}…", view.doc.name),
                        size = 13, color = p.ter,
                    )
                }
            }

            // El PDF se ve en su presentación real.
            view.pdf && pages != null && !view.locked -> PdfBody(docs, view, pages, Modifier.weight(1f))
            // Protegido: no se renderiza; el aviso queda en la barra de estado.
            view.pdf -> Spacer(Modifier.weight(1f))

            // The PDF branches come first, so a PDF never shows the editor even with a draft. An
            // unprotected PDF whose pages are still null falls through to the empty Spacer.
            draft != null -> {
                val editorDesc = tr("Texto de {0}", "Text of {0}", view.doc.name)
                // The field is controlled by the view model: each keystroke writes docs.draft,
                // which comes back through draft on the next recomposition. The outer padding, the
                // rounded background and then the inner 16dp padding make a card with the text set
                // in from its edges.
                BasicTextField(
                    value = draft,
                    onValueChange = { docs.draft = it },
                    textStyle = TextStyle(color = p.text, fontSize = 14.sp, lineHeight = 21.sp),
                    cursorBrush = SolidColor(p.primary),
                    modifier = Modifier
                        .weight(1f).fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 8.dp)
                        .background(p.raised, RoundedCornerShape(6.dp))
                        .padding(16.dp)
                        .testTag("document-editor")
                        .semantics { contentDescription = editorDesc },
                )
                // imePadding lifts the save controls above the on-screen keyboard.
                Column(
                    Modifier.fillMaxWidth().background(p.raised).imePadding(),
                ) {
                    // In-place saving is enabled only when the draft differs from view.text and
                    // docs.busy is null, so entering edit mode without typing leaves it disabled.
                    if (view.inPlace) {
                        // Se guarda en el mismo archivo, sin copia.
                        CaptureCta(
                            tr("Guardar en {0}", "Save as {0}", view.doc.type.label),
                            "",
                            onAction = { docs.save(view, draft) },
                            enabled = draft != view.text && docs.busy == null,
                        )
                    } else {
                        // Shown only on the copy path, because there the original file is kept.
                        Row(
                            Modifier.padding(start = 16.dp, end = 16.dp, top = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Symbol("info", 16, color = p.ter)
                            NText(
                                tr(
                                    "El {0} original no cambia. Tus cambios se guardan en una copia.",
                                    "The original {0} does not change. Your changes are saved in a copy.",
                                    view.doc.type.label,
                                ),
                                size = 12, color = p.ter, maxLines = 2,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Unlike in-place saving, this button is enabled whenever nothing is busy,
                        // even if the draft is unchanged.
                        CaptureCta(
                            tr("Guardar una copia", "Save a copy"),
                            "",
                            onAction = { docs.saveCopy(view, draft) },
                            enabled = docs.busy == null,
                        )
                    }
                }
            }

            else -> {
                // The banner appears only in the read view, never while editing or on a PDF, and
                // is tied to the same losses as the status line.
                if (loses.isNotEmpty()) {
                    Row(
                        Modifier
                            .padding(start = 16.dp, end = 16.dp, top = 6.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(p.warn.copy(alpha = 0.08f))
                            .padding(start = 12.dp, end = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Symbol("info", 17, color = p.warn)
                        // Una línea corta con el aviso; el informe completo queda a un toque.
                        NText(
                            shortLosses(view.inspection),
                            size = 13, color = p.warn,
                            modifier = Modifier.weight(1f).padding(vertical = 8.dp),
                        )
                        // heightIn gives at least a 48dp touch target. The padding sits inside
                        // clickable so the tappable area includes it, and wrapContentHeight
                        // centres the text vertically in that height.
                        NText(
                            tr("Ver informe", "View report"),
                            size = 13, color = p.primary, weight = FontWeight.SemiBold,
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .clickable { docs.openReport(view) }
                                .padding(8.dp)
                                .wrapContentHeight(),
                        )
                    }
                }
                // Only this column scrolls; the banner above and the footer below stay fixed,
                // because weight(1f) gives it the space left over.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    // El documento como hoja de papel, en serif.
                    Column(
                        Modifier
                            .padding(start = 16.dp, end = 16.dp, top = 14.dp, bottom = 16.dp)
                            .fillMaxWidth()
                            // Sombra suave: la hoja se separa del fondo.
                            .waElevation(WaTokens.Elevation.soft, RoundedCornerShape(6.dp), ambient = p.dark)
                            .background(p.raised, RoundedCornerShape(6.dp))
                            .padding(horizontal = 24.dp, vertical = 28.dp),
                    ) {
                        // The no-text message replaces the content only when OCR is needed and the
                        // markdown is blank. If OCR is flagged but some markdown exists, that
                        // markdown is shown.
                        if (view.conversion?.needsOcr == true && view.markdown.isBlank()) {
                            NText(tr(
                                "Este archivo no tiene texto. Agrégalo a Notas para reconocerlo.",
                                "This file has no text. Add it to Notes to recognize it.",
                            ), size = 14, color = p.ter)
                        } else {
                            MarkdownText(
                                view.markdown,
                                fontSize = 14.sp, lineHeight = 21.sp,
                                color = p.text, mutedColor = p.sec,
                                fontFamily = FontFamily.Serif,
                            )
                        }
                    }
                }
                // Separates the scrolling sheet from the fixed footer.
                HorizontalDivider(color = p.edge)
                // Editable documents get Edit and Add to Notes. The others get a read-only note
                // with Add to Notes only.
                if (view.editable) {
                    Column(
                        Modifier.fillMaxWidth().background(p.raised)
                            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The lock icon matches the "editing locked" status that the top bar
                            // picks for the same view.
                            Symbol(if (view.editLocked) "lock" else "edit_document", 16, color = p.ter)
                            // Locked takes priority over in-place. For example, a locked in-place
                            // document shows the unlock hint, not the saving explanation.
                            NText(
                                if (view.editLocked) tr(
                                    "Edición bloqueada · se desbloquea en Más",
                                    "Editing locked · unlock it in More",
                                ) else if (view.inPlace) tr(
                                    "Se guarda en el mismo archivo, en su formato",
                                    "Saved in the same file, in its format",
                                ) else tr(
                                    "Se guarda como copia · el original no cambia",
                                    "Saved as a copy · the original does not change",
                                ),
                                size = 12, color = p.ter, maxLines = 2,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Editar y Agregar a Notas: dos botones Outline del mismo ancho.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Con la edición bloqueada solo queda Agregar a Notas.
                            if (!view.editLocked) {
                                // Hidden while editing is locked. Add to Notes then takes the
                                // whole row through its weight. Tapping Edit is what sets the
                                // draft that switches this screen into edit mode.
                                OutlineButton(tr("Editar", "Edit"), Modifier.weight(1f), onClick = { docs.edit(view) })
                            }
                            // Available in both the locked and unlocked states, and also in the
                            // read-only footer below.
                            OutlineButton(tr("Agregar a Notas", "Add to Notes"), Modifier.weight(1f), onClick = { docs.addToNotes(view) })
                        }
                    }
                } else {
                    // The read-only footer keeps the note and the button on one row instead of the
                    // two-row editable layout.
                    Row(
                        Modifier.fillMaxWidth().background(p.raised)
                            .padding(start = 16.dp, top = 10.dp, end = 16.dp, bottom = 16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The eye icon marks the document as view-only.
                        Symbol("visibility", 16, color = p.ter)
                        // Weight 1f lets the text take the space left by the button and wrap to at
                        // most two lines.
                        NText(
                            tr(
                                "Solo lectura · el original no cambia",
                                "Read only · the original does not change",
                            ),
                            size = 12, color = p.ter, maxLines = 2,
                            modifier = Modifier.weight(1f),
                        )
                        // Has no weight, so it keeps its natural width and the text before it
                        // shrinks.
                        OutlineButton(tr("Agregar a Notas", "Add to Notes"),
                            onClick = { docs.addToNotes(view) })
                    }
                }
            }
        }
    }
}
