/*
 * Wires a documents view model into a host screen and turns queued pick requests into system
 * picker or Drive consent launches. It hands the model the host's callbacks for opening notes and
 * refreshing, then registers the launchers once. When a request appears in the shared slot, it
 * stores the request's folder, compare and attach choices in local state so the picker callbacks
 * can pass them back to the model with the result. Afterwards it draws whatever the model
 * currently holds: a document view, sheets, an export sheet and a notice.
 */
package com.alrerix.android.documents

import android.content.ActivityNotFoundException
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.ExportSheet
import com.alrerix.android.ui.L
import com.alrerix.android.ui.t
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.UndoNotice
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import com.alrerix.android.R
import com.alrerix.android.ui.Access
import com.alrerix.android.ui.HalfSheet
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.LocalPlayEdition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import com.alrerix.android.ui.CaptureCta
import com.alrerix.android.ui.FormatSymbol
import com.alrerix.android.ui.LibrarySwitch
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import com.alrerix.android.ui.Symbol
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.alrerix.android.ui.localNotesPalette
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.sp
import com.alrerix.android.ui.PlayPlanWebLine
import com.alrerix.android.ui.creditsLabel
import androidx.compose.material3.HorizontalDivider
import com.alrerix.android.ui.LibraryChip
import com.alrerix.android.ui.PillTabs
import androidx.compose.runtime.MutableIntState
import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.core.content.FileProvider
import com.alrerix.android.ui.ActionSheet
import com.alrerix.android.ui.LibraryAction
import com.alrerix.android.ui.Verb
import java.io.File
import android.content.ClipData
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import com.alrerix.android.ui.MarkdownText
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaSpinner
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.waElevation
import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import com.alrerix.android.net.ShareChoice
import java.util.concurrent.CancellationException
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalDensity
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.Radius
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.pager.PagerState
import androidx.compose.ui.unit.Density

/** MIME types the file picker offers. */
val PICKABLE = arrayOf(
    "application/pdf", "text/*", "image/*", "application/msword", "application/rtf",
    "application/epub+zip", "application/vnd.openxmlformats-officedocument.*",
    "application/vnd.oasis.opendocument.*", "application/vnd.ms-*",
    "application/octet-stream",
)

/**
 * Host-screen documents UI: the viewer, the document sheets, the export sheet and the
 * notice.
 *
 * The file pickers are activity-result launchers, registered once here at composition
 * of the host screen; the request content rides a [DocumentRequests] slot so any screen
 * can raise one without owning a launcher.
 */
@Composable
fun DocumentsHost(
    viewModel: DocumentsViewModel,
    noteTitles: () -> Set<String>,
    onOpenNote: (String) -> Unit,
    onClose: () -> Unit,
    currentNoteId: () -> String? = { null },
) {
    val docs = viewModel
    // These are reassigned on every recomposition, so the model always calls the host's newest
    // lambdas.
    docs.openNote = onOpenNote
    docs.notesChanged = onClose
    docs.openedNote = currentNoteId

    // What the in-flight request wants with the picked file.
    val folder = remember { mutableStateOf<String?>(null) }
    val compare = remember { mutableStateOf(false) }
    val attach = remember { mutableStateOf(false) }

    // The callback reads folder and attach when the result arrives, so both must be set before
    // launch; a cancelled pick still reaches receive, with an empty list.
    val pickFiles = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments(),
    ) { uris -> docs.receive(uris, DocOrigin.PHONE, folder.value, if (attach.value) DocChoice.ATTACH else DocChoice.OPEN) }

    // Folders and comparisons pick a document tree.
    val pickFolder = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocumentTree(),
    ) { uri -> if (uri != null) docs.receiveFolder(uri, compare.value, folder.value, noteTitles()) }

    // The Drive consent result code and data go straight back to the model, which decides what
    // follows.
    val consent = rememberLauncherForActivityResult(
        ActivityResultContracts.StartIntentSenderForResult(),
    ) { result -> docs.driveResult(result.resultCode, result.data) }

    val requestKey = DocumentRequests.request
    // Keyed on the slot's value, so each new request runs the effect once; clearing the slot first
    // stops the same request from launching twice.
    LaunchedEffect(requestKey) {
        val request = requestKey ?: return@LaunchedEffect
        DocumentRequests.request = null
        folder.value = request.folderId
        // Only COMPARE sets this flag; FOLDER picks a tree with it false, so receiveFolder can
        // tell the two apart.
        compare.value = request.pick == DocPick.COMPARE
        attach.value = request.attach
        try {
            when (request.pick) {
                DocPick.FILES -> pickFiles.launch(PICKABLE)
                DocPick.FOLDER, DocPick.COMPARE -> pickFolder.launch(null)
                // startDrive gets a callback that turns the sender into a consent launch; the
                // model chooses whether to call it.
                DocPick.DRIVE -> docs.startDrive(request.folderId) { sender ->
                    consent.launch(IntentSenderRequest.Builder(sender).build())
                }
                DocPick.DRIVE_OFF -> docs.disconnectDrive()
            }
        } catch (e: ActivityNotFoundException) {
            // Only a missing picker activity is caught here, and it surfaces through the notice
            // drawn at the end.
            Log.e("Documents", "No file picker on this phone", e)
            docs.notice = DocNotice(
                tr("Este teléfono no tiene un selector de archivos.",
                    "This phone has no file picker."),
                error = true,
            )
        }
    }

    // Each part is drawn only while its model state is non-null; the notice comes last, so it
    // draws over the rest.
    docs.view?.let { view -> DocumentScreen(docs, view) }
    DocumentSheets(docs)
    // The text is resolved here in composable scope because the failed lambda runs outside
    // composition.
    val exportFailure = t(L.ExportFailure)
    docs.export?.let { export ->
        ExportSheet(
            export, run = docs::runExport, dismiss = { docs.export = null },
            failed = { docs.notice = DocNotice(exportFailure, error = true) },
        )
    }
    DocumentNotice(docs)
}

/*
 * Shows a bottom-centred banner for the documents screen that prefers the model's busy text over
 * its notice and composes nothing when neither is set.
 */
// Draws the notice banner for the documents screen: the busy message while work
// is running, otherwise the model's current notice.
@Composable
private fun DocumentNotice(model: DocumentsViewModel) {
    val notice = model.notice
    // Busy text wins over the notice text, and when both are null the function returns before
    // drawing anything.
    val message = model.busy ?: notice?.text ?: return
    val isBusy = model.busy != null
    Box(
        modifier = Modifier.fillMaxSize().padding(start = 16.dp, end = 16.dp, bottom = 96.dp),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Errors get an 8000 ms duration and busy banners get no action label, and dismissing
        // clears the notice only if the model still holds that same notice, so a newer notice is
        // not wiped.
        UndoNotice(
            count = 0,
            undoReason = null,
            onTrash = null,
            key = notice ?: message,
            message = message,
            undoLabel = if (!isBusy) notice?.action.orEmpty() else "",
            icon = when { isBusy -> "progress_activity"; notice?.error == true -> "error"; else -> "info" },
            error = !isBusy && notice?.error == true,
            durationMillis = if (notice?.error == true) 8_000L else null,
            onDismiss = if (isBusy) null else remember(model, notice) {
                { if (model.notice == notice) model.notice = null }
            },
            onUndo = remember(model, notice) {
                {
                    // The notice is cleared before its action runs, so any notice the action sets
                    // is kept.
                    model.notice = null
                    notice?.run?.invoke()
                }
            },
            modifier = Modifier.fillMaxWidth().testTag("document-notice"),
        )
    }
}

/*
 * Renders the documents feature's bottom sheets from state held in DocumentsViewModel.
 * DocumentSheets switches on docs.sheet and gives each sheet the view-model calls that act on it.
 * OpenFilesSheet builds the list of choices for the files waiting in docs.pending, and each choice
 * only calls beginOpen with a Route, leaving the work to the model. originLabel turns the first
 * pending file's origin into a short caption. All text goes through tr with a Spanish and an
 * English string, and {0} takes a count.
 */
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
        is DocSheet.Table -> TableSheetView(sheet, LocalNotesPalette.current, { selected, asTable -> docs.importTable(sheet, selected, asTable) }, docs::closeSheet)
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
    // True only while a note is open. It changes what the Convert choice says.
    val target = model.openedNote() != null

    HalfSheet(
        title = if (count == 1) tr("Abrir un archivo", "Open a file")
        else tr("Abrir {0} archivos", "Open {0} files", count),
        onDismiss = model::dismissChoice,
    ) {
        // The file header, the choices and the confirm button.
        OpenFilesSheetContent(model, first, count, pal, target)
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

/*
 * Builds the body of a sheet shown when incoming files are opened: a scrolling area with a header
 * for the first file, three choice cards and, for several files, an apply-to-all toggle, followed
 * by a fixed confirm button. All state lives in the DocumentsViewModel. The cards write
 * model.choice, the toggle row writes model.applyAll, and the button calls model.confirm().
 * model.reason decides for each choice and document whether something blocks it, and the same
 * check gates the button.
 */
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

/*
 * Renders one selectable choice as a rounded card row with an icon, a title, an optional detail
 * line and a radio-style ring at the end. A nullable reason both disables the card and replaces
 * the subtitle as its detail text. The selected styling is applied only while the card is enabled.
 * All colors come from the palette provided through LocalNotesPalette.
 */
@Composable
fun ChoiceCard(
    icon: String,
    title: String,
    subtitle: String,
    selected: Boolean,
    reason: String?,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = LocalNotesPalette.current
    // A non-null reason means the choice is unavailable
    val disabled = reason != null
    val shape = RoundedCornerShape(12.dp)
    // Reason text is appended to the title for accessibility, so title "Cloud" with reason
    // "Offline" is announced as "Cloud. Offline", and a null reason gives just "Cloud".
    val stateDescription = reason?.let { "$title. $it" } ?: title
    // Remembering the semantics block keeps the same lambda across recompositions until disabled,
    // title or reason changes, and those keys cover every input of stateDescription.
    val description = remember<SemanticsPropertyReceiver.() -> Unit>(disabled, title, reason) {
        {
            contentDescription = stateDescription
            if (disabled) {
                this.disabled()
            }
        }
    }
    // A card that is selected but disabled is drawn with the unselected background, border, weight
    // and ring.
    val activeSelection = selected && !disabled
    // The reason takes precedence over the subtitle, and blank text becomes null, so a null reason
    // with an empty subtitle shows no second line.
    val detail = (reason ?: subtitle).takeIf { it.isNotBlank() }

    // The clip comes before the background so the fill follows the 12dp corners, and the padding
    // comes last so clicks and the border cover the whole card, including its padding.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(shape)
            .background(if (activeSelection) c.tint else c.raised)
            .border(
                width = if (activeSelection) 1.5.dp else 1.dp,
                color = if (activeSelection) c.primary else c.edge,
                shape = shape,
            )
            .clickable(enabled = !disabled, onClick = onClick)
            .semantics(mergeDescendants = false, properties = description)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Symbol(
            name = icon,
            size = 21,
            color = when {
                // Disabled is checked before selected, so a selected but unavailable card still
                // gets the dimmed icon.
                disabled -> c.ter.copy(alpha = 0.6f)
                selected -> c.primary
                else -> c.sec
            },
        )
        // The weight lets the text column take the remaining width, which pushes the ring to the
        // trailing edge.
        Column(modifier = Modifier.weight(1f)) {
            NText(
                title,
                size = 15,
                color = if (disabled) c.ter else c.text,
                weight = if (activeSelection) FontWeight.SemiBold else FontWeight.Normal,
            )
            if (detail != null) {
                NText(detail, size = 12, color = c.ter)
            }
        }
        // When the card is active, the 6dp border on the 20dp circle leaves an 8dp hollow centre
        // (20 − 2×6), which reads as a filled radio button. Otherwise a 2dp outline is drawn.
        Box(
            Modifier
                .size(20.dp)
                .clip(CircleShape)
                .border(
                    width = if (activeSelection) 6.dp else 2.dp,
                    color = if (activeSelection) c.primary else c.edge2,
                    shape = CircleShape,
                ),
        )
    }
}

/*
 * Builds the sheet that asks for confirmation before text recognition runs on a document, plus a
 * private header used inside it. OcrSheet reads the estimate carried by DocSheet.Ocr and works out
 * the cost, whether the balance covers it and how many pages would be converted. It then lays out
 * SheetLead, Stat rows, a checkbox and buttons inside HalfSheet. The page count the user accepts
 * goes back through onConfirm, while onDismiss and onPlans are handed straight to the sheet and
 * buttons. The checkbox state lives only in this composition.
 */
/* Cabecera de hoja: icono, título y, si lo hay, el texto que lo explica. */
@Composable
internal fun SheetLead(icon: String, title: String, body: String? = null, color: Color = localNotesPalette.current.primary) {
    val p = localNotesPalette.current
    Column(Modifier.padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 0.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The icon sits on a tile tinted with the same colour at 8% alpha, so a custom colour
        // changes both tile and icon.
        Box(Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(color.copy(alpha = 0.08f)), contentAlignment = Alignment.Center) {
            Symbol(icon, 26, color)
        }
        NText(title, sp = 20, weight = FontWeight.SemiBold)
        // With no body, the header shows only the icon and title.
        if (body != null) NText(body, sp = 14, color = p.sec, lineHeight = 21.7f)
    }
}

/* ── Confirmación de OCR ──────────────────────────────────────────
   El coste se dice antes de gastarlo: cuántas páginas lleva y cuántos
   créditos cuestan. */
@Composable
fun OcrSheet(
    ocr: DocSheet.Ocr,
    onConfirm: (maxPages: Int) -> Unit,
    onDismiss: () -> Unit,
    onPlans: (() -> Unit)? = null,
) {
    val e = ocr.estimate
    // An estimate of zero pages still counts as one, so the singular wording and onConfirm always
    // get at least 1.
    val total = e.ocrPages.coerceAtLeast(1)
    // Sin estimación, el coste cuenta como cero.
    val cost = e.estimatedCredits ?: 0
    val balance = e.creditsRemaining
    // An unknown balance counts as enough, so a missing balance never cuts the run short; with
    // balance 30 and cost 40 the sheet switches to the partial case.
    val enough = balance == null || balance >= cost
    // Si el saldo no llega, solo las páginas que caben en él.
    val willConvert = if (enough) total else DocumentConverter.partialPages(cost, total, balance ?: 0)

    // The box starts ticked, so the main button is usable at once without an extra tap.
    var confirmed by remember { mutableStateOf(true) }

    // The image check comes first, so force only changes the headline for non-image documents.
    val headline = when {
        ocr.doc.type.kind == DocKind.IMAGE -> tr("Esta imagen no tiene texto", "This image has no text")
        ocr.force -> tr("Reconocer el texto del PDF", "Recognize the text of the PDF")
        else -> tr("Este PDF es una imagen", "This PDF is an image")
    }

    // The tr placeholders {0} and {1} take the trailing arguments in order; with 3 pages, cost 30
    // and balance 50 this reads "The 3 pages cost 30 credits and you have 50."
    val full = buildString {
        append(tr("Para sacar el texto hay que reconocerlo. ", "To get the text out it has to be recognized. "))
        append(
            if (total == 1) tr("La página cuesta {0} créditos", "The page costs {0} credits", cost)
            else tr("Las {1} páginas cuestan {0} créditos", "The {1} pages cost {0} credits", cost, total)
        )
        // Without a known balance the sentence just ends after the cost.
        if (balance != null) append(tr(" y tienes {0}.", " and you have {0}.", balance)) else append(".")
    }

    HalfSheet(null, onDismiss) {
        SheetLead(icon = "upload", title = headline, body = full)

        // When the balance falls short, the rows state how many pages fit today against the full
        // count and the full cost.
        if (!enough) {
            Stat(
                "warn", tr("{0} páginas hoy, no {1}", "{0} pages today, not {1}", willConvert, total),
                tr("Reconocerlas todas cuesta {0} créditos.", "Recognizing all of them costs {0} credits.", cost),
            )
            Stat("ok", tr("Mañana sigues donde lo dejaste", "You pick up where you left off tomorrow"), tr("Lo transcrito quedará guardado y el resto se convertirá solo.", "What you transcribe is kept and the rest converts on its own."))
        } else {
            Stat("doc", tr("Se guarda en tu cuenta", "Saved in your account"), tr("Queda como un documento más: lo puedes leer, buscar y releer las veces que quieras.", "It is kept as another document: read it, search it and reread it as many times as you want."))
            Stat("sparkle", tr("La IA empieza a trabajar", "The AI starts to work"), tr("En vez de tirarlo, le das sobre qué contestar.", "Instead of throwing it away, you give it something to answer about."))
        }

        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Checkbox(confirmed, { confirmed = it })
            NText(
                tr("He entendido que se consume al extraer el texto.", "I understand it uses credits to extract the text."),
                sp = 12, lineHeight = 18f,
            )
        }

        // In the covered case, unticking removes the button entirely, while in the short case the
        // button stays visible but disabled.
        if (enough) {
            if (confirmed) Btn(label = tr("Reconocer el texto", "Recognize the text"), onClick = { onConfirm(total) })
        } else {
            Btn(
                label = tr("Reconocer las {0} primeras", "Recognize the first {0}", willConvert),
                enabled = confirmed,
                onClick = { onConfirm(willConvert) },
            )
            // The upgrade button only appears when credits fall short and the caller supplies
            // onPlans, and it ignores the checkbox.
            if (onPlans != null) Btn(label = tr("Ampliar el plan", "Upgrade the plan"), primary = false, enabled = true, onClick = onPlans)
        }
    }
}

/*
 * Builds two Compose sheets for documents: the body of the OCR half sheet, and a half sheet that
 * previews a spreadsheet and imports it into cells. In the OCR body, the caller owns the
 * page-choice state through a MutableState, and the footer button works out its page count from
 * fewPages, total and pages. It then reports that count through onRecognize. The table sheet keeps
 * its own remembered selection state, previews the selected sheet's rows, and hands the chosen
 * page index and target card to onImport.
 */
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
fun TableSheetView(table: DocSheet.Table, onImport: (page: Int, allPages: Boolean, atEnd: Boolean) -> Unit, onDismiss: () -> Unit) {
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
            val current = if (table.sheets.isEmpty()) emptyList() else table.sheets[pageIndex].rows
            // The header and body are built from the same rows, so the preview columns line up
            // with the selected sheet.
            TableGrid(DocumentConverter.tablePreviewBody(current, 2, 6), DocumentConverter.previewHeader(current, 6), palette)
            ChoiceCard("grid_view", tr("Nueva tabla {0}", "New {0} table", table.doc.title), "", targetCurrent, null) { targetCurrent = true }
            ChoiceCard("add_circle", tr("Nueva tabla al final", "New table at the end"), "", !targetCurrent, null) { targetCurrent = false }
        }
        Column(modifier = Modifier.background(palette.surface)) {
            androidx.compose.material3.HorizontalDivider(color = palette.edge)
            // The button is always enabled and reports the current pageIndex together with
            // allPages, which starts false, and whether "New table at the end" is selected.
            CaptureCta(tr("Importar", "Import"), "", { onImport(pageIndex, allPages, !targetCurrent) }, true, null)
        }
    }
}

/*
 * Shows a spreadsheet-like document in a half sheet, with a small preview, a choice of output
 * format and a button to capture it into a note. Three remembered values drive both the preview
 * and the capture: the selected sheet, table or text format, and whether to take all sheets. The
 * preview shows up to four rows and four columns of the selected sheet. On capture,
 * tableSheetViewCallback hands onSelect the chosen sheet (null for all sheets) and the format.
 */
@Composable
private fun TableSheetView(
    table: DocSheet.Table,
    palette: NotesPalette,
    onSelect: (Int?, Boolean) -> Unit,
    onClose: () -> Unit,
) {
    // Index into table.sheets. It starts at the first sheet and only changes through the tabs,
    // which appear only when there is more than one sheet.
    val sheetState = remember { mutableIntStateOf(0) }
    var sheetIndex by sheetState
    // True gives the chosen sheets in "table" format, false in "text".
    val asTableState = remember { mutableStateOf(true) }
    var asTable by asTableState
    // When true, capture takes every sheet instead of the selected one.
    val allSheetsState = remember { mutableStateOf(false) }
    var allSheets by allSheetsState

    HalfSheet(
        title = table.doc.name,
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
            val rows = table.sheets.getOrNull(sheetIndex)?.rows.orEmpty().take(4)
            // Column count is the widest previewed row, capped at 4. For example, rows of 2, 6 and
            // 3 cells give 4 columns.
            val maxCols = (rows.maxOfOrNull { it.size } ?: 0).coerceAtMost(4)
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
            command = "",
            action = { tableSheetViewCallback(onSelect, allSheetsState, sheetState, asTableState, it) },
        )
    }
}

/*
 * Builds the compatibility report for a document and shows it in a half sheet. `reportLines` turns
 * a `DocView` and a tab number into icon, color and text lines, and each line's text comes from
 * `tr` in both Spanish and English. `ReportSheet` keeps the selected tab in a remembered int state
 * starting at 0 and passes it, with the view and callbacks, to `reportSheetContent`. The small
 * helpers read these Compose states at call time.
 */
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

/** Reads the all-sheets flag at call time. */
private fun tableSheetViewFirstFlag(state: MutableState<Boolean>): Boolean = state.value

/** Reads the selected sheet index at call time. */
private fun tableSheetViewIndex(state: MutableIntState): Int = state.intValue

/** Reads the as-table flag at call time. */
private fun tableSheetViewSecondFlag(state: MutableState<Boolean>): Boolean = state.value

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
        ReportSheetContent(pick, view, canCreate, onCreate, palette, onDismiss)
    }
}

/**
 * This reads intValue at call time, so a caller inside composition sees the current tab and
 * recomposes when it changes.
 */
private fun reportSheetIndex(state: MutableIntState): Int {
    return state.intValue
}

/*
 * Renders the report sheet body inside the caller's Column. The tab row writes the chosen index
 * into the caller-owned MutableIntState, which recomposes the list built by reportLines for that
 * index. Below the list sits an action row with an optional note button and a confirm button that
 * calls onDone.
 */
/**
 * Body of the report half-sheet: section tabs, the lines of the selected
 * section in a scrollable column, and the action row.
 */
@Composable
private fun ColumnScope.ReportSheetContent(
  selectedTab: MutableIntState,
  view: DocView,
  canCreateNote: Boolean,
  onCreateNote: () -> Unit,
  palette: NotesPalette,
  onDone: () -> Unit,
) {
  // The selection lives in the caller's state, not here, so it outlasts this composable for as
  // long as the caller keeps that state.
  PillTabs(
    listOf(tr("Formato", "Format"), tr("Seguridad", "Security"), tr("Cómo guardar", "How to save")),
    selectedTab.intValue,
  ) { selectedTab.intValue = it }
  // Weight with fill = false is measured after the action row: short lists shrink to fit, long
  // ones scroll, and the buttons stay on the sheet.
  Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
    Column(Modifier.padding(horizontal = 20.dp)) {
      // Each recomposition fetches the lines again for the current tab index, 0 to 2.
      for (line in reportLines(view, selectedTab.intValue)) {
        Row(
          Modifier.padding(vertical = 5.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Symbol(line.icon, 17, line.color)
          NText(line.text, 14, lineHeight = 19f)
        }
      }
    }
  }
  Row(
    Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
    horizontalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    // Both buttons take weight 1f, so they split the row evenly. Without the note button, the
    // confirm button spans the whole row.
    if (canCreateNote) {
      OutlineButton(tr("Crear nota nativa", "Create native note"), Modifier.weight(1f), onCreateNote)
    }
    Box(
      Modifier.weight(1f)
        .height(48.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(palette.primary)
        .clickable(onClick = onDone),
      contentAlignment = Alignment.Center,
    ) {
      NText(tr("Entendido", "Got it"), 14, palette.onPrimary, FontWeight.SemiBold)
    }
  }
}

/*
 * Shows a half-height sheet for unlocking a password document. The input text, the show-password
 * toggle and the unlock-enabled flag are kept in remembered state and passed, with the callbacks,
 * to PasswordSheetContent. OutlineButton is a bordered, rounded tap target with a one-line label.
 */
@Composable
fun PasswordSheet(
    sheet: DocSheet.Password,
    onUnlock: (String, Boolean) -> Unit,
    onDismiss: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    // The states are passed as MutableState objects, so PasswordSheetContent can both read and
    // change them. They survive recomposition and reset once the sheet leaves composition.
    val passwordInput = remember { mutableStateOf("") }
    val showPassword = remember { mutableStateOf(false) }
    // Starts true, so unlocking is allowed as soon as the sheet opens.
    val unlockEnabled = remember { mutableStateOf(true) }

    HalfSheet(null, onDismiss) {
        passwordSheetContent(onUnlock, sheet, palette, passwordInput, showPassword, unlockEnabled)
    }
}

@Composable
private fun OutlineButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    Box(
        modifier = modifier
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(1.dp, palette.edge, RoundedCornerShape(12.dp))
            .background(palette.raised)
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // One line keeps the label within the fixed 48dp height.
        NText(label, size = 14, maxLines = 1)
    }
}

/*
 * Builds two document sheets in Compose: one that asks for a PDF password and one that lists the
 * actions available for the current document. PasswordSheet keeps the typed password and a
 * "remember" flag in remembered state. On submit it hands both values to the view model, which
 * either retries opening the file or replaces the saved password. MoreSheet reads
 * DocumentsViewModel state (draft, unsaved changes, saved password, edit lock) to decide which
 * LibraryAction entries to build, then passes them to ActionSheet. All actions report back through
 * the view model's sheet and notice fields.
 */
@Composable
private fun PasswordSheet(
    model: DocumentsViewModel,
    view: DocView,
    recent: Boolean,
) {
    // Closing the sheet means setting model.sheet to null; remembering the lambda per model keeps
    // its identity stable across recompositions.
    val drop = remember(model) { { model.sheet = null } }
    // Keyed on view as well as model, so switching to another document resets the typed password
    // to empty.
    val passwordState = remember(model, view) { mutableStateOf("") }
    // Defaults to remembering the password; keyed only on model, so the checkbox choice survives a
    // change of view within the same model.
    val save = remember(model) { mutableStateOf(true) }
    // The lambda reads both states' .value at click time, so it sends what is on screen when the
    // button is pressed, not what was there when the lambda was created.
    val submit = remember(passwordState, save, recent, model, view) {
        {
            // The recent branch does not clear model.sheet itself, unlike the other branch.
            if (recent) model.unlock(view, passwordText(passwordState), passwordFlag(save))
            else {
                // Clearing first means any sheet that replacePassword sets is not wiped out
                // afterwards.
                model.sheet = null
                model.unlock(view, passwordText(passwordState), passwordFlag(save))
            }
        }
    }
    CompactSheet(
        title = tr("Esta protección usa AES, no PDF clásico", "This file uses AES, not classic PDF"),
        description = if (recent) tr(
            "Android no la abre con contraseña. Explica la limitación y ofrécele elegir otro PDF por si no toca esta.",
            "Android cannot open it with a password. Explain the limit and let him choose another PDF in case this is not the file.",
        ) else tr(
            "Esta sesión ya está bloqueada. Cambia la contraseña guardada o vuelve a escribirla.",
            "This session is already locked. Change the saved password or type it again.",
        ),
        onDismiss = drop,
    ) {
        Text(tr("Límite conocido", "Known limit"), color = AccentYellow, fontWeight = FontWeight.SemiBold)
        Text(tr(
            "Se necesita un lector que abra AES-256 con contraseña y preserve las marcas de la app.",
            "We need a reader that opens password-protected AES-256 and keeps the app's signatures.",
        ))
        OutlinedTextField(
            value = passwordState.value,
            onValueChange = { passwordState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(tr("Contraseña", "Password")) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(checked = passwordFlag(save), onCheckedChange = { save.value = it })
            Column(Modifier.weight(1f)) {
                Text(tr("Recordarla en este teléfono", "Remember it on this phone"))
                Text(tr("Queda cifrada con Android Keystore", "It stays encrypted with Android Keystore"), color = TextMuted)
            }
        }
        // Whitespace-only input such as "   " counts as blank and keeps the button disabled;
        // non-blank text is submitted untrimmed.
        val canTry = passwordText(passwordState).isNotBlank()
        Button(
            onClick = submit,
            enabled = canTry,
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (recent) tr("Acepto el límite, intentar", "Accept the limit, try") else tr("Guardar e intentar", "Save and try")) }
    }
}

private fun passwordText(state: MutableState<String>): String = state.value

private fun passwordFlag(state: MutableState<Boolean>): Boolean = state.value

@Composable
fun MoreSheet(
    docs: DocumentsViewModel,
    view: DocView,
) {
    val context = LocalContext.current
    // Saved-password actions exist only for PDFs; because of short-circuiting, hasPassword is
    // never queried for other types.
    val hasSavedPassword = view.pdf && docs.hasPassword(view)
    val actions = buildList {
        // Save appears only when a draft exists, the view is in place and has unsaved changes;
        // otherwise takeIf yields null and nothing is added.
        docs.draft?.takeIf { view.inPlace && docs.unsaved(view) }?.let {
            add(
                LibraryAction(
                    "save",
                    label = tr("Guardar en {0}", "Save as {0}", view.doc.type.label),
                    click = remember(docs, view, it) {
                        {
                            docs.sheet = null
                            docs.save(view, it)
                        }
                    },
                )
            )
        }
        // Needs docs.draft to be null, while Save needs a draft, so the two actions never show
        // together.
        if (docs.draft == null) add(
            LibraryAction(
                "note_add",
                label = tr("Agregar a Notas", "Add to Notes"),
                click = remember(docs, view) {
                    {
                        docs.sheet = null
                        docs.addToNotes(view)
                    }
                },
            )
        )
        // A copy is offered only for non-PDF documents that have non-blank text.
        if (!view.pdf && view.text.isNotBlank()) add(
            LibraryAction(
                "file_copy",
                label = tr("Guardar una copia como…", "Save a copy as…"),
                click = remember(docs, view) { { docs.saveCopy(view) } },
            )
        )
        // Always present; the click swaps this sheet for the report sheet by assigning docs.sheet.
        add(
            LibraryAction(
                "fact_check",
                label = tr("Informe de compatibilidad", "Compatibility report"),
                click = remember(docs, view) { { docs.sheet = DocSheet.Report(view) } },
            )
        )
    }
    val otherAffordances = buildList {
        add(
            LibraryAction(
                "open_in_new",
                label = tr("Abrir con otra app", "Open with another app"),
                verb = Verb.Open,
                click = remember(docs, view, context) {
                    {
                        // If shared returns null, the click does nothing and posts no notice.
                        docs.shared(view.doc)?.let { file ->
                            launch(
                                context,
                                Intent(Intent.ACTION_VIEW).setDataAndType(
                                    fileUri(context, file),
                                    view.doc.mime ?: "*/*",
                                ),
                                docs,
                            )
                        }
                    }
                },
            )
        )
        if (hasSavedPassword) add(
            LibraryAction(
                "key_off",
                label = tr("Olvidar la contraseña guardada", "Forget the saved password"),
                click = remember(docs, view) { { docs.forgetPassword(view) } },
            )
        )
        if (hasSavedPassword) add(
            LibraryAction(
                "password",
                label = tr("Cambiar la contraseña guardada", "Change the saved password"),
                click = remember(docs, view) { { docs.replacePassword(view) } },
            )
        )
        // Shown only for editable views without a draft; the icon and label describe the action
        // for the current state, and the click sends the opposite of editLocked.
        if (view.editable && docs.draft == null) add(
            LibraryAction(
                if (view.editLocked) "lock_open" else "lock",
                label = if (view.editLocked) tr("Desbloquear la edición", "Unlock editing")
                else tr("Bloquear la edición", "Lock editing"),
                click = remember(docs, view) { { docs.setLocked(view, !view.editLocked) } },
            )
        )
    }
    // Closing goes through docs.closeSheet rather than clearing sheet directly.
    ActionSheet(
        title = view.doc.name,
        subtitle = view.doc.type.label,
        onClose = remember(docs) { docs::closeSheet },
        items = actions,
        affordances = otherAffordances,
    )
}

/**
 * The authority is the package name plus ".note-exports" and must match a FileProvider declared by
 * the app; getUriForFile throws IllegalArgumentException if the file lies outside that provider's
 * configured paths.
 */
private fun fileUri(context: Context, file: File): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.note-exports", file)

// Starts the viewer in a new task and lets it read the shared file's URI.
private fun launch(context: Context, intent: Intent, docs: DocumentsViewModel) {
    try {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity; the read
        // grant applies to the content URI set as the intent's data.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION))
    } catch (e: Exception) {
        // Any failure, including the ActivityNotFoundException raised when no app handles the
        // intent, is logged and shown to the user as an error notice instead of crashing.
        Log.e("Documents", "No app takes the document", e)
        docs.notice = DocNotice(
            tr("Ninguna app del teléfono abre este archivo.", "No app on the phone opens this file."),
            error = true,
        )
    }
}

/*
 * Shows one opened document full screen and routes every user action to a DocumentsViewModel,
 * drawing content from a DocView. A fixed top bar holds back, name, a status line picked by
 * priority, share and More. The body then picks one mode: a spinner while loading, real PDF pages,
 * a blank area for a protected PDF, a text editor with save controls, or a read view of the
 * markdown on a paper-like sheet with an action footer. Edit mode is not a flag of its own: it is
 * the view model's draft being non-null while the view is editable. So edit, leaveEdit, save and
 * saveCopy work by changing that draft and the view.
 */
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
                val file = docs.shared(view.doc)
                if (file == null) docs.notice = DocNotice(tr("No hay archivo que compartir.", "No file to share.")) else {
                    // The document's MIME type and name go on the intent. The URI is set both as
                    // EXTRA_STREAM and as ClipData, so the read-permission flag covers it for
                    // whatever app the user picks.
                    val send = Intent(Intent.ACTION_SEND).apply {
                        type = view.doc.mime ?: "*/*"
                        putExtra(Intent.EXTRA_STREAM, fileUri(context, file))
                        clipData = ClipData.newRawUri(view.doc.name, fileUri(context, file))
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }
                    // If no app can take the intent or starting it throws, the failure becomes a
                    // notice instead of a crash.
                    runCatching { context.startActivity(Intent.createChooser(send, null)) }
                        .onFailure { docs.notice = DocNotice(tr("No hay cómo compartir este archivo.", "There is no way to share this file.")) }
                }
            })
            // The locked-editing footer text points users here to unlock.
            TouchIcon("more_horiz", tr("Más", "More"), touch = 44, onClick = { openMoreSheet(docs, view) })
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
                    WaSpinner(color = p.primary, size = 28.dp)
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
                            action = { docs.save(view, draft) },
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
                            action = { docs.saveCopy(view, draft) },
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
                                .clickable { openReportSheet(docs, view) }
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
                            .waElevation(WaTokens.Elevation.soft, RoundedCornerShape(6.dp), dark = p.dark)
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
                                color = p.text, secondary = p.sec,
                                family = FontFamily.Serif,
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

/*
 * Shares a document's file through a system chooser, opens the More and Report sheets by setting
 * the view model's sheet state, and draws one PDF page as a bitmap. The page is rendered off the
 * composition in an effect, and the result or a failure flag is fed back into state that the box
 * reads on recomposition.
 */
// Shares the document's file through the system chooser, if the model could provide one.
private fun shareDocument(model: DocumentsViewModel, view: DocView, context: Context) {
    // A null file means nothing is shared and no chooser appears.
    val file = model.shared(view.doc)
    if (file != null) {
        // Falls back to a wildcard type when the document has no mime, and grants read permission
        // so the receiving app can open the content URI.
        val intent = Intent(Intent.ACTION_SEND)
            .setType(view.doc.mime ?: "*/*")
            .putExtra(Intent.EXTRA_STREAM, fileUri(context, file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        launch(context, ShareChoice.chooser(context, intent, tr("Compartir", "Share")), model)
    }
}

private fun openMoreSheet(model: DocumentsViewModel, view: DocView) {
    model.sheet = DocSheet.More(view)
}

private fun openReportSheet(model: DocumentsViewModel, view: DocView) {
    model.sheet = DocSheet.Report(view)
}

// Renders one PDF page in the background and shows it at full width, or a notice if drawing failed.
@Composable
internal fun PdfBitmap(pages: PdfPages, index: Int, width: Int, modifier: Modifier) {
    val palette = LocalNotesPalette.current
    // Both states are keyed on pages, index and width, so changing any of them clears the old
    // bitmap and failure flag until the new render ends.
    var bitmap by remember(pages, index, width) { mutableStateOf<ImageBitmap?>(null) }
    var failed by remember(pages, index, width) { mutableStateOf(false) }
    // The same keys restart the effect, which cancels a render still in progress.
    LaunchedEffect(pages, index, width) {
        try {
            bitmap = pages.render(index, width)?.asImageBitmap()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Documents", "A PDF page was not drawn", e)
            failed = true
        }
    }
    Box(modifier, contentAlignment = Alignment.Center) {
        // The local copy allows a smart cast, which the delegated state property does not.
        val current = bitmap
        if (current != null) {
            Image(
                bitmap = current,
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.FillWidth,
            )
        }
        if (failed) {
            NText(
                tr("No se pudo mostrar esta p\u00e1gina.", "This page could not be shown."),
                12,
                palette.ter,
            )
        }
    }
}

/*
 * Shows a PDF as a strip of page thumbnails and a full-width page pager, both drawn from one
 * PdfPages source, with an action bar laid over the bottom. The pager state holds the current page
 * for everything else. Tapping a thumbnail moves the pager, and each pager change scrolls the
 * strip and re-highlights the matching thumbnail and counter. Each bitmap comes from
 * pages.bitmapOrNull by index, sized to the thumbnail width in the strip and to the measured width
 * in the pager. The bar passes the whole DocView, not a page index, to the view model's actions.
 */
// PDF body: a strip of page thumbnails with a page counter, the page pager,
// and a bottom bar of actions.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PdfBody(
    docs: DocumentsViewModel,
    view: DocView,
    pages: PdfPages,
    modifier: Modifier = Modifier,
) {
    val p = LocalNotesPalette.current
    // The page count is passed as a lambda, so the pager reads pages.count when it needs it rather
    // than keeping the value from the first composition.
    val pagerState = rememberPagerState(pageCount = { pages.count })
    val stripState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current

    // Keep the current page's thumbnail in view.
    LaunchedEffect(pagerState.currentPage) {
        // The effect restarts on every page change and scrolls the strip so that two earlier
        // thumbnails stay visible. For example, page index 4 scrolls to item 2, and indices 0 and
        // 1 are clamped to item 0.
        stripState.animateScrollToItem((pagerState.currentPage - 2).coerceAtLeast(0))
    }

    // Box stacks its children, so the action column below is drawn over the lower part of the page
    // content instead of being placed after it.
    Box(modifier.fillMaxWidth()) {
    Column(Modifier.fillMaxSize()) {
        // ── Thumbnail strip ─────────────────────────────────────────────
        Row(
            modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight with fill = false lets the strip shrink to its content but keeps it from
            // pushing the page counter out of the row.
            LazyRow(
                state = stripState,
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The items are just the indices 0 until pages.count, and that list is rebuilt on
                // each recomposition.
                itemsIndexed(List(pages.count) { it }) { _, i ->
                    val shape = RoundedCornerShape(8.dp)
                    // animateScrollToPage suspends, so the tap launches it in the composition's
                    // scope. The pager change that follows also fires the strip-scroll effect
                    // above.
                    Column(
                        modifier = Modifier
                            .width(70.dp)
                            .clickable { scope.launch { pagerState.animateScrollToPage(i) } },
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Only the current page gets the 2dp amber border. Every other thumbnail
                        // gets the 1dp line border, so the highlight follows the pager while it
                        // moves.
                        Box(
                            Modifier
                                .height(90.dp)
                                .weight(1f)
                                .fillMaxWidth()
                                .clip(shape)
                                .background(p.sunken, shape)
                                .then(
                                    if (i == pagerState.currentPage)
                                        Modifier.border(2.dp, p.amber, shape)
                                    else
                                        Modifier.border(1.dp, p.edge, shape),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The thumbnail render width is 70dp in pixels, for example 210px at
                            // density 3. It matches the Column width that holds it.
                            PdfBitmap(
                                pages = pages,
                                index = i,
                                width = with(density) { 70.dp.toPx() }.toInt(),
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                        // The label is 1-based, and it is tinted amber on the same condition as
                        // the border.
                        NText("${i + 1}", size = 11, color = if (i == pagerState.currentPage) p.amber else p.ter)
                    }
                }
            }
            // The total is passed first and the 1-based current page second, filling the {0} and
            // {1} slots. So index 2 of 10 pages reads "3 of 10".
            NText(
                tr("{1} de {0}", "{1} of {0}", pages.count, pagerState.currentPage + 1),
                size = 12,
                color = p.ter,
                modifier = Modifier.padding(horizontal = 8.dp),
                maxLines = 1,
            )
        }

        // ── Single page ─────────────────────────────────────────────────
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            // The page render width comes from the measured space. For example, 360dp at density
            // 2.75 gives 990px, so the pages are drawn to fit the screen width.
            val pageWidthPx = with(density) { maxWidth.toPx() }.toInt()
            // Each page sits in its own vertical scroll, so a page taller than the space can still
            // be read while horizontal swipes change pages.
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { index ->
                Box(
                    Modifier.fillMaxSize().background(p.canvas).verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.Center,
                ) {
                    // The accessibility description is only the 1-based page number.
                    PdfBitmap(
                        pages = pages,
                        index = index,
                        width = pageWidthPx,
                        modifier = Modifier.padding(12.dp).semantics { contentDescription = "${index + 1}" },
                    )
                }
            }
        }
    }
    // ── Actions ──────────────────────────────────────────────────────────
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 20.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The bar has a fixed height of 56dp and is clipped to the panel radius before its
        // background is drawn, so the corners stay rounded.
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .clip(Radius.panel)
                .background(BrandInk.snack),
            verticalAlignment = Alignment.Top,
        ) {
            // Each action is an icon name, a localized label and a callback. Equal weights split
            // the bar evenly, and both callbacks receive the same view.
            listOf(
                Triple("text_snippet", tr("A nota", "To note")) { docs.addToNotes(view) },
                Triple("document_scanner", tr("Reconocer texto", "Recognize text")) {
                    docs.recognizePdf(
                        view
                    )
                },
            ).forEach { (icon, label, action) ->
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clickable { action() }
                        .semantics { contentDescription = label },
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // The label is also set as the semantics description of the whole tappable
                    // column, so the icon and text are announced as one control.
                    Symbol(icon, size = 20, tint = BrandInk.snackInk)
                    NText(label, size = 11, color = BrandInk.snackInk, maxLines = 1)
                }
            }
        }
    }
}
}

/*
 * Shows PDF pages in a horizontal pager, with each pager slot holding one page inside a vertically
 * scrollable column. The pixel width is worked out once from the enclosing box's constraints and
 * passed to PdfBitmap together with the pages source and slot index. Each page is drawn as a
 * rounded, elevated paper card.
 */
// Content of the PDF body's BoxWithConstraints: one scrollable page per pager slot.
@Composable
private fun pdfBodyBoxContent(
    density: Density,
    state: PagerState,
    pages: PdfPages,
    palette: NotesPalette,
    scope: BoxWithConstraintsScope,
) {
    // Subtracts 32dp to match the 16dp horizontal padding on each side of the card, so the bitmap
    // width equals the card's drawn width. For example, 392dp at density 2.75 gives 360dp, or 990
    // px.
    val roundToPx = density.run { (scope.maxWidth - 32.dp).roundToPx() }
    // The pager slot index is passed as the page index. The bottom content padding leaves 124dp of
    // empty space under every page.
    HorizontalPager(
        state = state,
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 124.dp),
    ) { index ->
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The elevation comes before background and clip, so the shadow is drawn outside the
            // clipped shape. The heightIn keeps every card at least 200dp tall.
            PdfBitmap(
                pages,
                index,
                roundToPx,
                Modifier
                    .padding(horizontal = 16.dp, vertical = 6.dp)
                    .fillMaxWidth()
                    .waElevation(
                        WaTokens.Elevation.soft,
                        RoundedCornerShape(4.dp),
                        palette.dark,
                    )
                    .background(BrandInk.paper, RoundedCornerShape(4.dp))
                    .clip(RoundedCornerShape(4.dp))
                    .heightIn(min = 200.dp)
                    .semantics(mergeDescendants = false) {
                        // The count comes before the 1-based index, so {0} is the total and {1} is
                        // the page. With index 0 of 5 this reads "Page 1 of 5".
                        contentDescription =
                            tr("Página {1} de {0}", "Page {1} of {0}", pages.count, index + 1)
                    },
            )
        }
    }
}
