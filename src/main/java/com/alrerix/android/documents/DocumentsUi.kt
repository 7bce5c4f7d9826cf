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
    docs: DocumentsViewModel,
    titles: () -> Set<String>,
    openNote: (String) -> Unit,
    refresh: () -> Unit,
    openedNote: () -> String? = { null },
) {
    // These are reassigned on every recomposition, so the model always calls the host's newest
    // lambdas.
    docs.openNote = openNote
    docs.notesChanged = refresh
    docs.openedNote = openedNote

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
    ) { uri -> if (uri != null) docs.receiveFolder(uri, compare.value, folder.value, titles()) }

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
    // The text is resolved here in composable scope because the onUnavailable lambda runs outside
    // composition.
    val exportFailure = t(L.ExportFailure)
    docs.export?.let { export ->
        ExportSheet(
            export, onSubmit = docs::runExport, onDismiss = { docs.export = null },
            onUnavailable = { docs.notice = DocNotice(exportFailure, error = true) },
        )
    }
    DocumentNotice(docs)
}
