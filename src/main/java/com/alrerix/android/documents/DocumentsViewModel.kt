/*
 * Brings outside documents into the notes and opens protected ones. Shared text files are read on
 * the IO dispatcher with a byte cap, decoded, written as notes, and summarized in one warning.
 * Drive authorization and PDF unlocking update the view model's shared state: `view`, `sheet` and
 * the notes list.
 */
package com.alrerix.android.documents

import android.util.Log
import com.google.android.gms.auth.api.identity.AuthorizationRequest
import com.google.android.gms.auth.api.identity.AuthorizationResult
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.Tasks
import com.alrerix.android.flows.tr
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import android.app.Activity
import android.app.Application
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.ui.ActivityNav
import com.alrerix.android.ui.AppSettings
import com.alrerix.android.ui.ExportFormat
import com.alrerix.android.ui.ExportState
import com.alrerix.android.ui.runExportFormat
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.Collections
import kotlin.collections.ArrayDeque
import kotlin.jvm.internal.Ref

private suspend fun DocumentsViewModel.importSharedTexts(docs: List<IncomingDoc>) {
    // Each shared text can fail, import, or stay blank independently;
    // notes are refreshed and the last import opened once at the end.
    val oversized = ArrayList<String>()
    val unreadable = ArrayList<String>()
    var openedId: String? = null
    for (d in docs) {
        try {
            // A failure in one file is caught below and only marks that file unreadable, so the
            // rest still import.
            val bytes = withContext(Dispatchers.IO) { readSharedBytes(d) }
            // The read stops at 4,194,305 bytes, so a longer file, such as one of 5,000,000 bytes,
            // arrives as 4,194,305 bytes and is trimmed to 4,194,304 before decoding.
            val truncated = bytes.size > 4_194_304
            if (truncated) oversized.add(d.name)
            val window = if (truncated) bytes.copyOf(4_194_304) else bytes
            val text = decodeSharedText(window, truncated)
            if (text.isBlank()) {
                unreadable.add(d.name)
                continue
            }
            // Only the txt and text extensions go through ServiceMarkdown.txt; other types are
            // stored as decoded.
            val markdown = if (d.type.ext in setOf("txt", "text")) {
                ServiceMarkdown.txt(text)
            } else {
                text
            }
            val result = withContext(Dispatchers.IO) {
                writeResult(ctx, d.title, markdown, null, null, "share:${UUID.randomUUID()}")
            }
            // Each success overwrites this, so only the last imported note is opened.
            openedId = result.noteIds.first()
            counted(d, DocOrigin.SHARE)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("Documents", "A shared text file was not read", e)
            unreadable.add(d.name)
        }
    }
    // Runs even when every file failed.
    notesChanged()
    openedId?.let { openNote(it) }
    val message = listOfNotNull(
        oversized.takeUnless { it.isEmpty() }?.let {
            tr("Se importó solo el principio de {0} porque pasa de 4 MB.", "Only the beginning of {0} came in because it is over 4 MB.", it.joinToString(", "))
        },
        unreadable.takeUnless { it.isEmpty() }?.let {
            tr("No se pudieron importar: {0}.", "Could not import: {0}.", it.joinToString(", "))
        },
    ).joinToString(" ")
    if (message.isNotBlank()) warn(message)
}

private fun DocumentsViewModel.readSharedBytes(d: IncomingDoc): ByteArray {
    // One byte beyond the import cap shows overflow without an unbounded read.
    return requireNotNull(ctx.contentResolver.openInputStream(d.uri)).use { input -> input.readNBytesCompat(4_194_305) }
}

// MARK: - Google Drive

private suspend fun DocumentsViewModel.authorizeDrive(request: AuthorizationRequest): AuthorizationResult {
    sweepDrive()
    // Tasks.await blocks the calling thread until authorization completes.
    return Tasks.await(Identity.getAuthorizationClient(ctx).authorize(request))
}

// MARK: - Encrypted PDFs

private suspend fun DocumentsViewModel.unlockView(target: DocView, password: String, remember: Boolean) {
    val unlocked = openPdf(target, password, remember)
    view = unlocked
    // A still-locked result, such as one from a wrong password, keeps the sheet open.
    if (!unlocked.locked) sheet = null
}

/*
 * Takes documents that arrive by sharing, "open with", the picker, a folder tree or Google Drive,
 * offers them in a choice sheet, and then opens them in a viewer, converts them into notes or
 * attaches them. Received URIs are first described from provider metadata. `local` copies each one
 * into the app cache only when it is needed, and the `copies` map lets later steps reuse that
 * copy. Conversions run one after another: each `launch` joins the previous `batch` job. Documents
 * that need text recognition wait in `ocrQueue`, and `nextOcr` shows them one at a time whenever
 * no other sheet is in front. The viewer state (`view`, `pages`, `draft`, `copied`, `export`) is
 * shared by `open`, `save` and `closeView`. Failures pass through `guarded` and `fail`, which log
 * them, add them to Notices and set `notice`, with an optional retry closure.
 */
/**
 * Compose state is changed from coroutines on `viewModelScope`, which runs on the main thread,
 * while file and network work switches to `Dispatchers.IO`.
 */
class DocumentsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Reads the Application on every access, so the view model never holds an Activity.
     */
    internal val ctx get() = getApplication<Application>()

    /**
     * Last job in the chain of conversions; `convert` and `afterBatch` join it before starting, so
     * their work runs in the order it was called.
     */
    private var batch: Job? = null
    /**
     * Text that was last exported as a copy; `unsaved` treats a draft equal to it as saved.
     */
    private var copied: String? = null
    /**
     * Folder chosen when a Drive pick started, read again in `importDrive` after the authorization
     * round trip, which may pass through another activity.
     */
    private var driveFolder: String? = null
    /**
     * Notes folder of the current batch; `target` falls back to it when a document has no folder
     * plan.
     */
    private var folderId: String? = null

    // The raw text of the buffer whose copy is being saved.
    private var pendingCopy: String? = null

    /**
     * Documents still offered in the choice sheet; `confirm` removes the ones it takes, and the
     * sheet stays open while any remain.
     */
    val pending = mutableStateListOf<IncomingDoc>()
    /**
     * Where the current batch came from; `counted` turns it into a usage label.
     */
    var origin by mutableStateOf(DocOrigin.SHARE)
    /**
     * Action selected in the choice sheet; `show` resets it for every batch.
     */
    var choice by mutableStateOf(DocChoice.OPEN)
    /**
     * When true, `confirm` acts on every pending document; when false, only on the first.
     */
    var applyAll by mutableStateOf(true)
    /**
     * The one bottom sheet on screen; `nextOcr` checks it to decide whether a queued recognition
     * may take its place.
     */
    var sheet by mutableStateOf<DocSheet?>(null)
    /**
     * Open viewer state, or null when no document is shown.
     */
    var view by mutableStateOf<DocView?>(null)
    /**
     * Open PDF renderer; it is closed whenever it is replaced, the viewer closes or the view model
     * is cleared.
     */
    var pages by mutableStateOf<PdfPages?>(null)
    /**
     * Progress text for the screen; null means idle.
     */
    var busy by mutableStateOf<String?>(null)
    var notice by mutableStateOf<DocNotice?>(null)
    /**
     * Edit buffer of the viewer; null means not editing.
     */
    var draft by mutableStateOf<String?>(null)
    var export by mutableStateOf<ExportState?>(null)

    /** Files a folder comparison skipped because Notes already has a note with their title. */
    var alreadyInNotes by mutableIntStateOf(0)

    // Folders to create for the documents of the current batch.
    private val newFolders = mutableMapOf<String, NewFolder>()

    /**
     * Documents waiting to open once the viewer closes; `open` pushes to the front a document
     * deferred by unsaved edits.
     */
    private val openQueue = ArrayDeque<IncomingDoc>()
    /**
     * Recognition offers waiting for a free sheet; `addToNotes` puts its offer at the front,
     * conversions add theirs at the back.
     */
    private val ocrQueue = ArrayDeque<DocSheet.Ocr>()

    /** App-private copy for each received document. */
    internal val copies = mutableMapOf<String, File>()

    /** Documents whose in-place save did not finish. */
    internal val unfinishedSaves = Collections.synchronizedSet(LinkedHashSet<String>())

    /**
     * Callbacks set by the screen; they do nothing until it assigns them.
     */
    var openNote: (String) -> Unit = {}
    var notesChanged: () -> Unit = {}

    /** Id of the note open in the editor, if any. */
    var openedNote: () -> String? = { null }

    /**
     * Created on first use; it keeps Drive downloads under `cacheDir/google-drive`.
     */
    internal val drive by lazy { GoogleDriveImport(File(ctx.cacheDir, "google-drive")) }

    /**
     * Job records and settings are loaded before any receive call can run a conversion, and the
     * Drive connection state is published at once from stored access.
     */
    init {
        DocumentJobs.load(ctx)
        AppSettings.init(ctx)
        DocumentRequests.driveConnected = GoogleDriveAccess.connected(ctx)
        // Removes document copies older than a day.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                File(ctx.cacheDir, "documents").listFiles()?.filter {
                    // The limit is 24 × 60 × 60 × 1000 = 86,400,000 ms. A folder touched 25 hours
                    // ago goes; one touched 2 hours ago stays. `listFiles` gives null when the
                    // directory does not exist, and then nothing is done.
                    System.currentTimeMillis() - it.lastModified() > 24 * 60 * 60 * 1000
                }?.forEach { it.deleteRecursively() }
            } catch (error: Exception) {
                Log.e("Documents", "Old document copies were not cleaned", error)
            }
            // Runs after the document cleanup on the same IO coroutine; its failures are only
            // logged.
            sweepDrive()
        }
    }

    /**
     * An empty list does nothing. Provider queries run on IO, and the choice sheet appears only if
     * at least one URI is still left after filtering.
     */
    fun receive(
        uris: List<Uri>,
        from: DocOrigin,
        folder: String? = null,
        preferred: DocChoice = DocChoice.OPEN,
    ) {
        if (uris.isEmpty()) {
            return
        }
        viewModelScope.launch {
            // URIs of this app's own provider are refused before their metadata is read; see
            // receiveDocs.
            receiveDocs(uris, from, folder, preferred)
        }
    }

    /**
     * FOLDER, COMPARE and any other origin are reported as "picker"; images count as "file", and
     * every other MIME type, or a missing one, counts as "document".
     */
    internal fun counted(doc: IncomingDoc, from: DocOrigin) {
        val origin = when (from) {
            DocOrigin.SHARE -> "share"
            DocOrigin.OPEN_WITH -> "open_with"
            DocOrigin.DRIVE -> "drive"
            else -> "picker"
        }
        UsageEvents.imported(if (doc.mime?.startsWith("image/") == true) "file" else "document", origin)
    }

    /** True for non-content URIs and for URIs of our own provider. */
    internal fun ownUri(uri: Uri) =
        uri.scheme != "content" || (uri.authority ?: "").startsWith(ctx.packageName)

    /**
     * Known titles are trimmed and lowercased, while file titles are only lowercased. A note
     * titled " Budget " matches a file whose title is "Budget", but not one whose title is "Budget
     * " with a trailing space.
     */
    fun receiveFolder(tree: Uri, compare: Boolean, folder: String?, titles: Set<String>) {
        viewModelScope.launch {
            try {
                busy = tr("Leyendo la carpeta…", "Reading the folder…")
                val (name, all) = withContext(Dispatchers.IO) { listTree(tree) }
                val known = titles.map { it.trim().lowercase() }.toSet()
                val docs = if (compare) {
                    all.filterNot { it.title.lowercase() in known }
                } else {
                    all
                }
                // Example: 10 importable files, 3 with a known title, leave 7 offered and a count
                // of 3; when not comparing the count is 0.
                alreadyInNotes = all.size - docs.size
                if (docs.isEmpty()) {
                    notice = DocNotice(
                        if (all.isEmpty()) {
                            tr(
                                "La carpeta no tiene archivos que se puedan importar.",
                                "The folder has no files that can be imported.",
                            )
                        } else {
                            tr(
                                "Todos los archivos de la carpeta ya están en Notas.",
                                "Every file of the folder is already in Notes.",
                            )
                        },
                    )
                    // Leaving early still runs `finally`, so the busy text is cleared.
                    return@launch
                }
                // Every file of a plain folder import shares one `NewFolder` instance, so `target`
                // creates the notes folder once for the whole batch. Comparisons make no folder.
                show(
                    docs = docs,
                    from = if (compare) DocOrigin.COMPARE else DocOrigin.FOLDER,
                    folder = folder,
                    plans =
                        if (compare) emptyMap() else NewFolder(name).let { plan -> docs.associate { it.id to plan } },
                    preferred = DocChoice.CONVERT,
                )
            } catch (cancelled: CancellationException) {
                // Cancellation is rethrown so that leaving the screen is not reported as a
                // failure.
                throw cancelled
            } catch (error: Exception) {
                fail(
                    tr(
                        "No se pudo leer la carpeta.",
                        "The folder could not be read.",
                    ),
                    error,
                )
            } finally {
                busy = null
            }
        }
    }

    /**
     * The files are already downloaded, so each one is stored in `copies`; `local` then returns it
     * directly instead of opening a stream. The URI is a `file` URI, which `receive` would have
     * filtered out.
     */
    fun receiveDrive(groups: List<DriveGroup>, folder: String?) {
        val made = mutableMapOf<String, NewFolder>()
        val docs = mutableListOf<IncomingDoc>()
        for (group in groups) {
            // One plan per group with a folder name, shared by that group's files; a group without
            // a name files them into `folder`.
            val plan = group.folderName?.let(::NewFolder)
            for (download in group.files) {
                val doc = IncomingDoc(
                    id = UUID.randomUUID().toString(),
                    uri = Uri.fromFile(download.file),
                    name = download.name,
                    mime = download.mime,
                    size = download.file.length(),
                )
                copies[doc.id] = download.file
                if (plan != null) {
                    made[doc.id] = plan
                }
                docs.add(doc)
            }
        }
        if (docs.isNotEmpty()) {
            show(docs, DocOrigin.DRIVE, folder, made, DocChoice.CONVERT)
        }
    }

    /**
     * Cleanup only; a failure is logged and never shown.
     */
    internal fun sweepDrive() {
        try {
            drive.sweep()
        } catch (error: Exception) {
            Log.e("Documents", "Old Google Drive copies were not cleaned", error)
        }
    }

    /**
     * Does nothing without a signed-in account; `signedIn` has already posted the notice. When
     * Google needs user interaction, the caller launches the pending intent and the result comes
     * back through `driveResult`. Otherwise the result is used at once.
     */
    fun startDrive(folder: String?, launch: (PendingIntent) -> Unit) {
        if (!signedIn()) {
            return
        }
        driveFolder = folder
        viewModelScope.launch {
            try {
                val request = GoogleDriveAccess.pickerRequest(GoogleDriveAccess.account(ctx))
                val result = withContext(Dispatchers.IO) {
                    // `Tasks.await` blocks its thread, so it runs on IO.
                    Tasks.await(Identity.getAuthorizationClient(ctx).authorize(request))
                }
                val pendingIntent = result.pendingIntent
                if (result.hasResolution() && pendingIntent != null) {
                    launch(pendingIntent)
                } else {
                    importDrive(result)
                }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                fail(driveMessage(error), error) {
                    // The retry files a new Drive request for the same folder instead of calling
                    // this method with its old `launch` callback.
                    DocumentRequests.request = DocRequest(DocPick.DRIVE, folder)
                }
            }
        }
    }

    /**
     * A cancelled or empty result from the authorization screen is ignored without a notice.
     */
    fun driveResult(resultCode: Int, data: Intent?) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return
        }
        try {
            importDrive(Identity.getAuthorizationClient(ctx).getAuthorizationResultFromIntent(data))
        } catch (error: Exception) {
            fail(driveMessage(error), error)
        }
    }

    /**
     * Needs an access token. The authorization is remembered and marked connected before the
     * picked ids are checked, so a pick that returns no files still leaves Drive connected.
     */
    private fun importDrive(result: AuthorizationResult) {
        val token = result.accessToken
        if (token == null) {
            fail(DRIVE_UNAVAILABLE, IllegalStateException("No Drive token"))
            return
        }
        GoogleDriveAccess.remember(ctx, result)
        DocumentRequests.driveConnected = true
        val picked = GoogleDriveAccess.pickedIds(result)
        if (picked.isEmpty()) {
            val returned = result.tokenResponseParams?.keySet()
            // Only the key names of the response are logged, to show what came back without any
            // picked ids.
            android.util.Log.w(
                "Documents",
                "Google returned no picked ids. Keys: $returned",
            )
            notice = DocNotice(
                tr("No elegiste archivos de Google Drive.", "You did not pick any Google Drive file."),
            )
            return
        }
        // Captured before the coroutine starts; the download then files into this folder even if a
        // later `startDrive` changes the field.
        val folder = driveFolder
        viewModelScope.launch {
            try {
                busy = tr("Descargando de Google Drive…", "Downloading from Google Drive…")
                val drivePick = withContext(Dispatchers.IO) { pickDrive(token, picked) }
                val left = driveLeftOut(drivePick)
                if (left != null) {
                    warn(left)
                }
                receiveDrive(drivePick.groups, folder)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                // Only network failures, rate limits and server errors are worth retrying.
                fail(
                    driveMessage(error),
                    error,
                    if (error is DriveHttpException && error.code != 429 && error.code < 500) {
                        null
                    } else {
                        { importDrive(result) }
                    },
                )
            } finally {
                busy = null
            }
        }
    }

    /**
     * The local credentials are forgotten and Drive is marked disconnected whether or not Google
     * confirmed the revoke; `removed` only chooses the wording. If `revoke` throws, nothing is
     * forgotten and a retry is offered.
     */
    fun disconnectDrive() {
        viewModelScope.launch {
            try {
                busy = tr("Desconectando Google Drive…", "Disconnecting Google Drive…")
                val request = GoogleDriveAccess.silentRequest(GoogleDriveAccess.account(ctx))
                var removed = false
                withContext(Dispatchers.IO) {
                    removed = Ref.BooleanRef().also { revokeDriveAccess(request, it) }.element
                }
                GoogleDriveAccess.forget(ctx)
                DocumentRequests.driveConnected = false
                notice = DocNotice(
                    if (removed) {
                        tr(
                            "Google Drive quedó desconectado. Tus notas importadas siguen en Notas.",
                            "Google Drive is disconnected. Your imported notes stay in Notes.",
                        )
                    } else {
                        tr(
                            "Este teléfono olvidó Google Drive y tus notas siguen en Notas. Para quitar el permiso en Google, abre myaccount.google.com/connections.",
                            "This phone forgot Google Drive and your notes stay in Notes. To remove the permission at Google, open myaccount.google.com/connections.",
                        )
                    },
                )
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                fail(
                    tr(
                        "No se pudo desconectar Google Drive. Revisa tu conexión e inténtalo de nuevo.",
                        "Google Drive could not be disconnected. Check your connection and try again.",
                    ),
                    error,
                ) { disconnectDrive() }
            } finally {
                busy = null
            }
        }
    }

    /**
     * The checks run in order: 401 first, then 403/404, then any other HTTP error, then plain I/O.
     * An HTTP 401 therefore always gets the permission message, whatever its type.
     */
    private fun driveMessage(error: Exception) = when {
        error is DriveHttpException && error.code == 401 -> tr(
            "Google Drive pidió permiso otra vez. Vuelve a elegir los archivos.",
            "Google Drive asked for permission again. Pick the files again.",
        )
        error is DriveHttpException && (error.code == 403 || error.code == 404) -> tr(
            "Google Drive no dio acceso a ese archivo. Elígelo otra vez en el selector.",
            "Google Drive gave no access to that file. Pick it again in the picker.",
        )
        error is DriveHttpException -> tr(
            "Google Drive no respondió. Inténtalo de nuevo en un momento.",
            "Google Drive did not answer. Try again in a moment.",
        )
        error is java.io.IOException -> ConvertFailure.Offline.message
        else -> DRIVE_UNAVAILABLE
    }

    /** Offers the received documents in the choice sheet. */
    internal fun show(
        docs: List<IncomingDoc>,
        from: DocOrigin,
        folder: String?,
        plans: Map<String, NewFolder>,
        preferred: DocChoice,
    ) {
        // A new batch replaces whatever was still pending; documents offered earlier and not
        // confirmed are dropped.
        pending.clear()
        pending += docs
        origin = from
        folderId = folder
        // A plan from a previous batch must never rename one of these files.
        newFolders.clear()
        newFolders += plans
        // Falls back to CONVERT when the first document cannot be opened.
        choice =
            if (preferred == DocChoice.OPEN && !canOpen(docs.first())) {
                DocChoice.CONVERT
            } else {
                preferred
            }
        // Each batch starts with "apply to all" on.
        applyAll = true
        sheet = DocSheet.Choose
    }

    /**
     * Drops every pending document and resets the count, then lets a waiting recognition sheet
     * take the freed place.
     */
    fun dismissChoice() {
        pending.clear()
        alreadyInNotes = 0
        sheet = null
        nextOcr()
    }

    /** What to say when a choice is offered but will not be done. Null means do it. */
    fun reason(choice: DocChoice, doc: IncomingDoc): String? = when (choice) {
        // Beta types that can be converted get the beta reason while experimental documents are
        // off; images are never opened in the viewer.
        DocChoice.OPEN -> when {
            canOpen(doc) -> null
            doc.type.kind == DocKind.IMAGE ->
                tr("Las imágenes se convierten en nota o se adjuntan.", "Images are converted into a note or attached.")
            doc.type.convertible && doc.type.beta -> betaReason()
            else -> unsupportedReason(doc.type)
        }
        DocChoice.CONVERT -> if (doc.type.convertible) null else unsupportedReason(doc.type)
        DocChoice.ATTACH -> when {
            doc.type.kind == DocKind.MEDIA -> unsupportedReason(doc.type)
            // The limit is 104,857,600 bytes, that is 100 × 1024 × 1024. A file of 104,857,601
            // bytes is refused; an unknown size of −1 passes here, and `local` checks again while
            // copying.
            doc.size > 104_857_600L -> TOO_BIG_ATTACHMENT
            else -> null
        }
    }

    /**
     * Beta types open only when experimental documents are turned on in the settings.
     */
    private fun canOpen(doc: IncomingDoc) =
        doc.type.convertible &&
            doc.type.kind != DocKind.IMAGE &&
            (!doc.type.beta || AppSettings.experimentalDocuments)

    /**
     * Example: with three pending documents and `applyAll` off, only the first is taken, and the
     * sheet stays up showing the other two.
     */
    fun confirm() {
        // Opening stays on the phone; every other choice needs an account.
        if (choice != DocChoice.OPEN && !signedIn()) {
            return
        }
        val take = if (applyAll) pending.toList() else pending.take(1)
        pending.removeAll(take)
        if (pending.isEmpty()) {
            sheet = null
        }
        // Documents refused by the chosen action are listed in one error notice with one line
        // each, without a retry, while the others go on.
        val acting = take.filter { reason(choice, it) == null }
        val unable = take - acting.toSet()
        if (unable.isNotEmpty()) {
            fail(unable.joinToString("\n") { "${it.name}: ${reason(choice, it)}" }, null, null)
        }
        if (acting.isEmpty()) {
            return
        }
        // Only documents that will really be acted on are counted as imports.
        acting.forEach { counted(it, origin) }
        // Read once, so every document of this confirm goes to the same open note.
        val into = openedNote()
        when (choice) {
            DocChoice.OPEN -> {
                // The rest wait in the queue until the viewer closes.
                openQueue += acting.drop(1)
                open(acting.first())
            }
            DocChoice.CONVERT -> {
                // A single document converts interactively and may show a table or recognition
                // sheet at once. In a larger batch these wait, and `afterBatch` shows the queued
                // recognitions after the last conversion. Each document gets its own delivery id.
                acting.forEach { convert(it, acting.size == 1, false, into, "doc:${UUID.randomUUID()}") }
                afterBatch(acting.size)
            }
            // All documents are sent in one upload with one delivery id.
            DocChoice.ATTACH -> attach(acting, into, "attach:${UUID.randomUUID()}")
        }
    }

    /**
     * A missing token shows the signed-out message without a retry and returns false.
     */
    private fun signedIn(): Boolean {
        if (AuthStore.token(ctx) != null) {
            return true
        }
        fail(ConvertFailure.SignedOut.message)
        return false
    }

    internal fun shareTexts(docs: List<IncomingDoc>) {
        if (!signedIn()) {
            return
        }
        viewModelScope.launch {
            val into = openedNote()
            for (doc in docs) {
                guarded(doc, { shareTexts(listOf(doc)) }) {
                    convertNow(doc, docs.size == 1, false, into, "doc:${UUID.randomUUID()}")
                }
            }
        }
    }

    /** Conversions run one after another, each after the previous batch job. */
    internal fun convert(
        doc: IncomingDoc,
        interactive: Boolean,
        force: Boolean = false,
        into: String? = null,
        delivery: String = "doc:${UUID.randomUUID()}",
    ) {
        // Each call chains after the current tail and becomes the new tail, so conversions never
        // overlap. A retry goes through `convert` again, which puts it at the end of the chain.
        val earlier = batch
        batch = viewModelScope.launch {
            // Joins the earlier job, shows the busy text and converts; see convertJob.
            convertJob(earlier, doc, interactive, force, into, delivery)
        }
    }

    /** Shows the recognition queue once a non-interactive batch is done. */
    private fun afterBatch(count: Int) {
        // Added to the chain after the batch's conversions. With more than one document, those
        // conversions only queued their recognitions, so the first one is shown here; a single
        // document already called `nextOcr` itself.
        val earlier = batch
        batch = viewModelScope.launch {
            // Joins the batch, says it is done and offers the next recognition; see the
            // afterBatch extension.
            afterBatch(earlier, count)
        }
    }

    /** Runs [block] and turns its failures into notices; running out of memory is
     *  reported as a file too large. */
    internal suspend fun guarded(doc: IncomingDoc, retry: (() -> Unit)?, block: suspend () -> Unit) {
        try {
            block()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: java.lang.OutOfMemoryError) {
            fail(doc.name + ": " + ConvertFailure.TooLarge.message, java.lang.RuntimeException(error))
        } catch (exception: Exception) {
            val text = doc.name + ": " + message(exception)
            fail(text, exception, if ((exception as? ConvertException)?.final == true || exception is UnsafeDocumentException) null else retry)
        }
    }

    /**
     * Local text, tables and slides are handled on the phone and return early. Text, PDF and image
     * documents continue to the inspection and the converter, and media or unsupported kinds
     * throw.
     */
    internal suspend fun convertNow(
        doc: IncomingDoc,
        interactive: Boolean,
        force: Boolean,
        into: String?,
        delivery: String,
    ) {
        val source = local(doc)
        when (doc.type.kind) {
            DocKind.LOCAL_TEXT -> {
                val value = readText(source)
                // Only `.txt` and `.text` go through `ServiceMarkdown.txt`; other local text kinds
                // are written as read.
                val md = if (doc.type.ext in setOf("txt", "text")) ServiceMarkdown.txt(value) else value
                write(doc, md, interactive, into, delivery)
                return
            }
            DocKind.TABLE, DocKind.SHEET -> {
                val sheets = withContext(Dispatchers.IO) { readTables(doc, source) }
                if (sheets.isEmpty()) {
                    throw ConvertException(ConvertFailure.Empty)
                }
                // In interactive mode the user picks sheets and layout through `importTable`; in a
                // batch every sheet is written as a table.
                if (interactive) {
                    sheet = DocSheet.Table(doc, sheets, into)
                } else {
                    write(
                        doc,
                        sheetsMarkdown(sheets, true),
                        false,
                        into,
                        delivery,
                        extra = cutNotice(sheets.any { it.truncated }),
                    )
                }
                return
            }
            DocKind.SLIDES -> {
                val deck = withContext(Dispatchers.IO) { readSlides(source) }
                val md = slidesMarkdown(deck.slides)
                if (md.isBlank()) {
                    throw ConvertException(ConvertFailure.Empty)
                }
                write(doc, md, interactive, into, delivery, extra = cutNotice(deck.truncated))
                return
            }
            DocKind.MEDIA, DocKind.UNSUPPORTED -> throw ConvertException(ConvertFailure.Unsupported)
            DocKind.TEXT, DocKind.PDF, DocKind.IMAGE -> Unit
        }

        // An encrypted file stops here, before the converter runs, with a message that depends on
        // whether it is a PDF.
        val inspection = inspection(doc, source)
        if (inspection.encrypted) {
            throw ConvertException(
                if (doc.type.kind == DocKind.PDF) ConvertFailure.ProtectedPdf else ConvertFailure.Protected,
            )
        }
        val result = withContext(Dispatchers.IO) {
            // The "estimate" mode is passed to the converter; `open` passes "view" for the same
            // call.
            DocumentConverter.convert(ctx, source, doc.name, doc.mime, "estimate", forceOcr = force)
        }
        if (result.needsOcr) {
            // The offer keeps `force` and the target note, so a recognition started later still
            // goes into the note that was open when conversion began.
            ocrQueue.addLast(DocSheet.Ocr(doc, result, force, into))
            // Non-interactive conversions leave the queue for later.
            if (interactive) {
                nextOcr()
            }
            return
        }
        val markdown = ServiceMarkdown.of(result.text, result.richHtml)
        if (markdown.isBlank()) {
            throw ConvertException(ConvertFailure.Empty)
        }
        // The document is inspected again before writing.
        val final = this.inspection(doc, source)
        // The second inspection is handed to `write`, which adds any losses it reports to the
        // notices.
        write(doc, markdown, interactive, into, delivery, final)
    }

    internal fun cutNotice(cut: Boolean) = tableCutNotice(cut)

    /**
     * The queue moves when no sheet is up, when a recognition sheet is up, or when the choice
     * sheet is up. Example: with Choose showing and one queued offer, the offer replaces Choose.
     * When it closes, the queue is empty and `pending` is not, so Choose comes back.
     */
    internal fun nextOcr() {
        // Another sheet in front keeps the queue waiting.
        if (sheet != null && sheet !is DocSheet.Ocr && sheet != DocSheet.Choose) {
            return
        }
        val next = ocrQueue.removeFirstOrNull()
        sheet =
            when {
                next != null -> next
                pending.isEmpty() -> null
                else -> DocSheet.Choose
            }
    }

    fun closeSheet() {
        sheet = null
        nextOcr()
    }

    /**
     * The sheet is closed before the job starts, so the busy text shows. The next recognition is
     * offered once this one has finished or failed.
     */
    fun recognize(ocr: DocSheet.Ocr, pages: Int) {
        sheet = null
        viewModelScope.launch {
            busy = tr("Reconociendo el texto de {0}…", "Recognizing the text of {0}…", ocr.doc.name)
            guarded(ocr.doc, { recognize(ocr, pages) }) {
                // `DocumentJobs.create` receives the local copy and the number of pages the user
                // chose; the job then runs through `runJob`.
                runRecognition(ocr, pages)
            }
            busy = null
            nextOcr()
        }
    }

    /**
     * The job is looked up by its activity id for the current owner; an unknown id does nothing.
     * `runJob` already reports conversion failures, so any other error here is only logged.
     */
    fun retryJob(activityId: String) {
        val job = DocumentJobs.job(activityId, CaptureRuntime.owner(ctx)) ?: return
        viewModelScope.launch {
            try {
                busy = tr("Reconociendo el texto de {0}…", "Recognizing the text of {0}…", job.name)
                runJob(job, null)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (error: Exception) {
                android.util.Log.e("Documents", "Retry from Activity failed", error)
            } finally {
                busy = null
            }
        }
    }

    /**
     * Notes are refreshed first. The viewer is closed only if it still shows the same document; a
     * retry from Activity passes no document and leaves the viewer alone.
     */
    internal suspend fun runJob(job: DocumentJob, doc: IncomingDoc?) {
        try {
            val outcome = withContext(Dispatchers.IO) { DocumentJobs.run(ctx, job) }
            notesChanged()
            if (doc?.id == view?.doc?.id && doc != null) {
                closeView()
            }
            if (!outcome.written.inserted) {
                // When the content was not inserted into an open note, the first new note is
                // opened.
                outcome.written.noteIds.firstOrNull()?.let(openNote)
            }
            outcome.warning?.let { warn("${job.name}: $it") }
        } catch (error: ConvertException) {
            val text = "${job.name}: ${error.text(job.requestId)}"
            // Interrupted and pending jobs stay in Activity.
            if (error.failure == ConvertFailure.Interrupted || error.failure == ConvertFailure.Pending) {
                Notices.add(Notices.Level.WARNING, text)
                notice = DocNotice(
                    text,
                    tr("Ver en Actividad", "See in Activity"),
                    true,
                ) { ActivityNav.request = 0 to null }
            } else {
                // The retry goes through `retryJob` with the job's activity id, so it reruns the
                // stored job rather than starting a new recognition.
                fail(text, error, if (error.final) null else { { retryJob("doc:${job.id}") } })
            }
        }
    }

    /**
     * Drops the shown recognition; it is not put back in the queue.
     */
    fun skipOcr() {
        sheet = null
        nextOcr()
    }

    /**
     * A null index imports every sheet; otherwise only the sheet at that index. `asTable` chooses
     * the layout, while a non-interactive conversion always uses tables.
     */
    fun importTable(table: DocSheet.Table, selected: Int?, asTable: Boolean) {
        sheet = null
        viewModelScope.launch {
            val chosen = if (selected == null) table.sheets else listOf(table.sheets[selected])
            guarded(table.doc, { importTable(table, selected, asTable) }) {
                write(
                    table.doc,
                    sheetsMarkdown(chosen, asTable),
                    true,
                    table.intoNote,
                    "doc:${UUID.randomUUID()}",
                    extra = cutNotice(chosen.any { it.truncated }),
                )
            }
        }
    }

    /**
     * The target folder is resolved and the result written on IO. `closeViewerAfter` decides both
     * whether the viewer showing this document closes and whether a new note opens.
     */
    internal suspend fun write(
        doc: IncomingDoc,
        markdown: String,
        closeViewerAfter: Boolean,
        into: String?,
        delivery: String,
        inspection: DocInspection = DocInspection(),
        extra: String? = null,
    ) {
        val written = withContext(Dispatchers.IO) {
            val filing = target(doc)
            writeResult(ctx, doc.title, markdown, filing, into, delivery)
        }
        notesChanged()
        if (closeViewerAfter && view?.doc?.id == doc.id) {
            closeView()
        }
        if (closeViewerAfter && !written.inserted) {
            openNote(written.noteIds.first())
        }
        // Notices are gathered in order: the caller's extra text, a split into several notes, a
        // fallback to a new note, then losses from the inspection. Example: a split into 3 notes
        // plus a fallback gives two texts. The on-screen notice shows only the split text, Notices
        // stores both, and "View report" opens the loss report.
        val notices = listOfNotNull(
            extra,
            if (written.noteIds.size > 1) {
                tr("El contenido no cabía en una nota y quedó en {0} notas.", "The content did not fit in one note and is in {0} notes.", written.noteIds.size)
            } else {
                null
            },
            if (written.fallback) {
                tr("La nota abierta no pudo recibirlo y quedó en una nota nueva.", "The open note could not take it and it is in a new note.")
            } else {
                null
            },
        ) + losses(inspection)
        if (notices.isNotEmpty()) {
            Notices.add(Notices.Level.WARNING, doc.name, notices.joinToString(" "))
            val loss = DocView(doc, inspection = inspection)
            notice = DocNotice(
                "${doc.name}: ${notices.first()}",
                tr("Ver informe", "View report"),
            ) { sheet = DocSheet.Report(loss) }
        }
    }

    /**
     * No plan means the batch folder. A plan that already has an id reuses it. Otherwise the
     * folder is created under the batch folder, and its id is stored in the shared plan object, so
     * later documents of the same plan file into it.
     */
    internal suspend fun target(doc: IncomingDoc): String? {
        val plan = newFolders[doc.id] ?: return folderId
        plan.id?.let { return it }
        // The folder is made once and shared by the documents of the batch.
        val parent = folderId
        val made = withContext(Dispatchers.IO) {
            NotesRepository.createFolder(ctx, plan.name, parent).id
        }
        plan.id = made
        return made
    }

    /**
     * `.xlsx` files are read as workbooks; any other table file is read as one delimited sheet
     * named after the document title.
     */
    internal fun readTables(doc: IncomingDoc, source: File): List<TableSheet> {
        val sheets = if (doc.type.ext == "xlsx") {
            readXlsx(source)
        } else {
            listOf(
                readDelimited(readText(source), separator(doc), doc.title),
            )
        }
        // Empty sheets are left out.
        return sheets.filter { it.rows.isNotEmpty() }
    }

    /**
     * `.tsv` uses a tab; every other table file uses a comma.
     */
    private fun separator(doc: IncomingDoc) = if (doc.type.ext == "tsv") '\t' else ','

    /** Reads at most 4 MB of text. */
    internal fun readText(source: File): String {
        val bytes = source.inputStream().use { it.readNBytesCompat(4_194_305) }
        if (bytes.size > 4_194_304) {
            throw ConvertException(ConvertFailure.TooLarge)
        }
        return decodeSharedText(bytes).ifBlank { throw ConvertException(ConvertFailure.Empty) }
    }

    /**
     * Every file is copied with the 100 MB attachment limit, and all of them go in one call to
     * `attachDocs`, filed by the first document's target. The busy text names the first file,
     * and a retry repeats the whole set.
     */
    private fun attach(docs: List<IncomingDoc>, into: String?, delivery: String) {
        viewModelScope.launch {
            busy = tr("Subiendo {0}…", "Uploading {0}…", docs.first().name)
            guarded(docs.first(), { attach(docs, into, delivery) }) {
                attachDocs(docs, into, delivery)
            }
            busy = null
        }
    }

    /**
     * With unsaved edits in the current view, the new document goes to the front of the queue and
     * the user is asked about the edits; it opens later, when `closeView` takes it from the queue.
     * Otherwise the edit, copy and export state of the previous document is cleared and a loading
     * view appears at once.
     */
    private fun open(doc: IncomingDoc) {
        val current = view
        if (current?.let(::unsaved) == true) {
            openQueue.addFirst(doc)
            leaveEdit(current)
            return
        }
        draft = null
        copied = null
        export = null
        view = DocView(
            doc,
            pdf = doc.type.kind == DocKind.PDF,
            loading = true,
        )
        viewModelScope.launch {
            val opened = Ref.BooleanRef()
            guarded(doc, { open(doc) }) {
                // If the viewer was closed while this ran, nothing is filled in and `opened` stays
                // false.
                view ?: return@guarded
                // Each kind is read its own way; see openDocument.
                openDocument(doc, opened)
            }
            // Any failure, or a closed view, ends in `closeView`, which also moves on to the next
            // queued document.
            if (!opened.element) {
                closeView()
            }
        }
    }

    /** Opens the PDF pages with a typed or remembered password and returns the
     *  updated view. */
    internal suspend fun openPdf(view: DocView, typed: String?, remember: Boolean = false): DocView {
        val file = local(view.doc)
        val key = view.key
        val stored = if (typed == null && key != null) {
            withContext(Dispatchers.IO) { DocumentPasswords.get(ctx, key) }
        } else {
            null
        }
        return try {
            val opened = withContext(Dispatchers.IO) {
                RendererPages.open(file, typed ?: stored)
            }
            pages?.close()
            pages = opened
            // A typed password is saved only after it opened the file.
            if (typed != null && remember && key != null) {
                withContext(Dispatchers.IO) { DocumentPasswords.save(ctx, key, typed) }
            }
            view.copy(locked = false, loading = false)
        } catch (locked: PdfLockedException) {
            // A password sheet follows, with a flag telling whether a typed password was just
            // refused. Without `canUnlock`, the device cannot open the file at all and OldAndroid
            // is thrown.
            if (stored != null && key != null) {
                // A remembered password that no longer opens the file is forgotten.
                DocumentPasswords.forget(ctx, key)
            }
            if (!locked.canUnlock) {
                throw ConvertException(ConvertFailure.OldAndroid)
            }
            view.copy(locked = true, loading = false).also {
                sheet = DocSheet.Password(it, typed != null)
            }
        }
    }

    /**
     * The new state is applied only if the viewer still shows this document. Failures give no
     * retry, since the password sheet is the way to try again.
     */
    fun unlock(target: DocView, password: String, remember: Boolean) {
        viewModelScope.launch {
            guarded(target.doc, null) {
                val opened = openPdf(target, password, remember)
                if (view?.doc?.id == target.doc.id) {
                    view = opened
                }
            }
        }
    }

    /**
     * Closes the sheet and confirms in a notice; a view without a key forgets nothing.
     */
    fun forgetPassword(target: DocView) {
        target.key?.let { DocumentPasswords.forget(ctx, it) }
        sheet = null
        notice = DocNotice(tr("La contraseña se olvidó en este teléfono.", "The password was forgotten on this phone."))
    }

    /**
     * False when the view has no key.
     */
    fun hasPassword(target: DocView) =
        target.key?.let { DocumentPasswords.has(ctx, it) } == true

    /**
     * Opens the password sheet in replace mode for the same view.
     */
    fun replacePassword(target: DocView) {
        sheet = DocSheet.Password(target, replacing = true)
    }

    /**
     * `&&` binds before `||`: PDFs, and documents with neither a conversion nor text, go through
     * the conversion chain. Example: a local text file has no conversion but has text, so its
     * viewer text is written directly. A conversion that needs recognition jumps to the front of
     * the recognition queue and shows at once.
     */
    fun addToNotes(target: DocView) {
        val conversion = target.conversion
        val into = openedNote()
        if (target.pdf || conversion == null && target.markdown.isBlank()) {
            convert(target.doc, true, false, into)
            return
        }
        if (conversion?.needsOcr == true) {
            ocrQueue.addFirst(DocSheet.Ocr(target.doc, conversion, false, into))
            sheet = null
            nextOcr()
            return
        }
        viewModelScope.launch {
            guarded(target.doc, null) {
                write(target.doc, target.markdown, true, into, "doc:${UUID.randomUUID()}")
            }
        }
    }

    /**
     * Converts with `force` set, into the note open at that moment.
     */
    fun recognizePdf(target: DocView) {
        convert(target.doc, true, true, openedNote())
    }

    /**
     * Editing starts from the view's text only when the view is editable and not locked; otherwise
     * `draft` keeps its value.
     */
    fun edit(target: DocView) {
        if (target.editable && !target.editLocked) {
            draft = target.text
        }
    }

    /**
     * Example: draft "a", text "b", last copy "a" counts as saved; draft "c" counts as unsaved.
     * With no draft the result is false.
     */
    fun unsaved(target: DocView) =
        draft?.let { it != target.text && it != copied } == true

    /**
     * Without changes, editing ends at once. Otherwise only the notice's Discard action clears the
     * draft.
     */
    fun leaveEdit(target: DocView) {
        if (!unsaved(target)) {
            draft = null
        } else {
            notice = DocNotice(tr("Tienes cambios sin guardar.", "You have unsaved changes."), tr("Descartar", "Discard")) {
                draft = null
            }
        }
    }

    /** Remembers the lock for the document's URI and updates the open view. */
    fun setLocked(target: DocView, locked: Boolean) {
        // The lock is stored under the URI string, so it applies again whenever the same URI is
        // received.
        DocumentLocks.set(ctx, target.doc.uri.toString(), locked)
        if (view?.doc?.id == target.doc.id) {
            view = view?.copy(editLocked = locked)
        }
        sheet = null
    }

    /**
     * Views that cannot be written in place leave as an exported copy. `unfinishedSaves` is shared
     * with `writeInPlace` so a write that started but did not finish can be recognized afterwards.
     */
    fun save(target: DocView, text: String) {
        if (!target.inPlace) {
            saveCopy(target, text)
            return
        }
        viewModelScope.launch {
            try {
                busy = tr("Guardando {0}…", "Saving {0}…", target.doc.name)
                withContext(Dispatchers.IO) {
                    writeInPlace(target, text)
                }
                // For delimited table files the raw text becomes the new source and the shown
                // markdown is rebuilt as a table; other files show the saved text itself.
                if (view?.doc?.id == target.doc.id) {
                    view = view?.copy(
                        markdown = if (target.source != null) {
                            sheetsMarkdown(listOf(readDelimited(text, separator(target.doc), target.doc.title)), true)
                        } else {
                            text
                        },
                        source = if (target.source != null) text else null,
                    )
                }
                // If the user typed more while saving, the newer draft is kept.
                if (draft == text) {
                    draft = null
                }
                notice = DocNotice(tr("Guardado en {0}.", "Saved in {0}.", target.doc.name))
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (modified: DocumentChangedException) {
                fail(
                    tr(
                        "El archivo cambió fuera de Alrerix y no se guardó encima. Tus cambios siguen aquí: cópialos y vuelve a abrirlo.",
                        "The file changed outside Alrerix and was not overwritten. Your changes are still here: copy them and open it again.",
                    ),
                    modified,
                    null,
                )
            } catch (error: Exception) {
                when {
                    // The provider refuses writing to this file.
                    error is SecurityException ||
                        error is UnsupportedOperationException ||
                        error is IllegalArgumentException ||
                        error is FileNotFoundException ->
                        fail(
                            tr(
                                "Este archivo no deja guardar cambios desde aquí. Ábrelo con Abrir archivos del teléfono o agrégalo a Notas.",
                                "This file does not allow saving changes from here. Open it with the phone's Open files or add it to Notes.",
                            ),
                            error,
                            null,
                        )
                    // The write started but did not finish.
                    unfinishedSaves.contains(target.doc.id) ->
                        fail(
                            tr(
                                "No se terminó de guardar {0}. Tus cambios siguen aquí.",
                                "{0} was not fully saved. Your changes are still here.",
                                target.doc.name,
                            ),
                            error,
                            { save(target, draft ?: text) },
                        )
                    else -> fail(message(error), error) { save(target, draft ?: text) }
                }
            } finally {
                busy = null
            }
        }
    }

    /**
     * Closes the sheet and hands a copy request to the export flow. `pendingCopy` keeps the raw
     * text so that `runExport` can mark it saved once the export succeeds.
     */
    fun saveCopy(target: DocView, text: String = draft ?: target.text) {
        sheet = null
        // Table files leave as a table, other kinds as their text.
        val markdown = if (target.source != null) {
            // Read whole, so the exported copy keeps every row and column.
            tableMarkdown(readDelimited(text, separator(target.doc), whole = true).rows)
        } else {
            text
        }
        pendingCopy = text
        export = ExportState(documentCopyRequest(tr("Guardar una copia", "Save a copy"), target.doc.title, markdown))
    }

    /**
     * When the export state reports a saved file, the pending text becomes `copied`, and `unsaved`
     * then treats a draft equal to it as saved.
     */
    fun runExport(format: ExportFormat, share: Boolean) = runExportFormat(ctx, viewModelScope, { export },
        { export = it; if (it?.saved != null) copied = pendingCopy },
        format, share)

    /**
     * All viewer state is reset and the PDF renderer closed.
     */
    fun closeView() {
        draft = null
        copied = null
        export = null
        pages?.close()
        pages = null
        view = null
        // A waiting recognition sheet stays open.
        if (sheet !is DocSheet.Ocr) {
            sheet = null
        }
        // `open` returns a non-null `Unit`, so `nextOcr` runs only when no document is waiting to
        // open.
        openQueue.removeFirstOrNull()?.let(::open) ?: nextOcr()
    }

    // -- Files -------------------------------------------------------------

    fun shared(doc: IncomingDoc): File? = copies[doc.id]

    /** Reads the name and size a provider reports for a URI. */
    internal fun describe(uri: Uri): IncomingDoc {
        var name = uri.lastPathSegment?.substringAfterLast('/').orEmpty()
        var size = -1L
        try {
            ctx.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE),
                null,
                null,
                null,
            )?.use {
                if (it.moveToFirst()) {
                    it.getString(0)?.let { value -> name = value }
                    // A null size column keeps −1, so the size limits are checked only during the
                    // copy.
                    if (!it.isNull(1)) {
                        size = it.getLong(1)
                    }
                }
            }
        } catch (error: Exception) {
            // The name from the URI stays.
            Log.e("Documents", "A shared file has no readable name", error)
        }
        val mime = try {
            ctx.contentResolver.getType(uri)
        } catch (_: Exception) {
            null
        }
        return IncomingDoc(
            id = UUID.randomUUID().toString(),
            uri = uri,
            name = name.ifBlank { tr("documento", "document") },
            mime = mime,
            size = size,
        )
    }

    /** Lists the importable files of a folder tree with one metadata query per folder. */
    internal fun listTree(tree: Uri): Pair<String, List<IncomingDoc>> {
        val resolver = ctx.contentResolver
        val root = DocumentsContract.getTreeDocumentId(tree)
        val name =
            resolver.query(
                DocumentsContract.buildDocumentUriUsingTree(tree, root),
                arrayOf(DocumentsContract.Document.COLUMN_DISPLAY_NAME),
                null,
                null,
                null,
            )?.use { if (it.moveToFirst()) it.getString(0) else null }
                ?: tr("Carpeta importada", "Imported folder")
        val docs = mutableListOf<IncomingDoc>()
        fun walk(parent: String, depth: Int) {
            // At most four folders deep and 200 files.
            if (depth > 4 || docs.size >= 200) {
                return
            }
            resolver.query(
                DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent),
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE,
                ),
                null,
                null,
                null,
            )?.use {
                while (it.moveToNext() && docs.size < 200) {
                    val id = it.getString(0)
                    val docName = it.getString(1).orEmpty()
                    val mime = it.getString(2)
                    if (mime == DocumentsContract.Document.MIME_TYPE_DIR) {
                        if (!docName.startsWith(".")) {
                            walk(id, depth + 1)
                        }
                        continue
                    }
                    if (docName.startsWith(".")) {
                        continue
                    }
                    if (!docType(docName, mime).convertible) {
                        continue
                    }
                    docs += IncomingDoc(
                        id = UUID.randomUUID().toString(),
                        uri = DocumentsContract.buildDocumentUriUsingTree(tree, id),
                        name = docName,
                        mime = mime,
                        size = if (it.isNull(3)) -1 else it.getLong(3),
                    )
                }
            }
        }
        walk(root, 0)
        return name to docs
    }

    /**
     * A cached copy is reused after its length is checked. A reported size above the limit fails
     * before copying, while an unknown size (−1) passes. The TooLarge detail carries the
     * attachment text only when the 100 MB attachment limit is in force.
     */
    internal suspend fun local(doc: IncomingDoc, limit: Long = MAX_DOCUMENT_BYTES): File {
        shared(doc)?.let { cached ->
            if (cached.length() > limit) {
                throw ConvertException(
                    ConvertFailure.TooLarge,
                    TOO_BIG_ATTACHMENT.takeIf { limit == 104_857_600L },
                )
            }
            return cached
        }
        if (doc.size > limit) {
            throw ConvertException(
                ConvertFailure.TooLarge,
                TOO_BIG_ATTACHMENT.takeIf { limit == 104_857_600L },
            )
        }
        val copy = withContext(Dispatchers.IO) {
            // Each document gets its own folder named by its id, so two files with the same name
            // never collide.
            val dir = File(ctx.cacheDir, "documents/${doc.id}").apply { mkdirs() }
            // Example: "a/b:c.pdf" becomes "a_b_c.pdf"; names are cut to 120 characters, and a
            // blank one becomes "document".
            val safe =
                doc.name.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
                    .take(120)
                    .ifBlank { "document" }
            val target = File(dir, safe)
            // The copy stays bounded whatever size the provider reported.
            val stream = requireNotNull(ctx.contentResolver.openInputStream(doc.uri)) { "unreadable" }
            stream.use { input ->
                input.copyBounded(target, limit, if (limit == 104_857_600L) TOO_BIG_ATTACHMENT else null)
            }
            target
        }
        // Later calls for the same document reuse this copy.
        copies[doc.id] = copy
        return copy
    }

    /**
     * The inspection reads the file on IO.
     */
    internal suspend fun inspection(doc: IncomingDoc, source: File) =
        withContext(Dispatchers.IO) { readInspection(source, doc) }

    /**
     * Order matters: a ConvertException with the attachment limit as detail shows that text; the
     * signed-out checks come before the `IOException` check; anything unknown gets the generic
     * message.
     */
    private fun message(error: Exception) = when (error) {
        is ConvertException -> error.detail?.takeIf { it == TOO_BIG_ATTACHMENT }
            ?: error.text()
        is StorageFullException -> error.message.orEmpty()
        is UnsafeDocumentException ->
            tr(
                "El archivo está dañado o es demasiado grande para abrirlo en el teléfono.",
                "The file is damaged or too large to open on the phone.",
            )
        is ApiClient.NotSignedInException,
        is ConvexClient.NotSignedInException -> ConvertFailure.SignedOut.message
        is IOException -> ConvertFailure.Offline.message
        else -> ConvertFailure.Failed.message
    }

    /** Reports a warning in Activity and on screen. */
    internal fun warn(message: String) {
        Notices.add(Notices.Level.WARNING, message)
        notice = DocNotice(message)
    }

    /**
     * The error is logged only when one is given. The action label appears only with a retry, and
     * the retry closure becomes the notice's action.
     */
    internal fun fail(message: String, error: Exception? = null, retry: (() -> Unit)? = null) {
        error?.let { Log.e("Documents", message, it) }
        Notices.add(Notices.Level.ERROR, message)
        notice = DocNotice(message, retry?.let { tr("Reintentar", "Retry") }, true, retry)
    }

    /**
     * Releases the PDF renderer when the view model goes away.
     */
    override fun onCleared() {
        pages?.close()
    }

    companion object {
        /**
         * 209,715,200 bytes = 200 × 1024 × 1024, the default copy limit of `local`.
         */
        const val MAX_DOCUMENT_BYTES = 209_715_200L

        /**
         * Computed on each read, so `tr` runs again every time it is used.
         */
        val TOO_BIG_ATTACHMENT: String
            get() = tr("Los adjuntos pueden pesar hasta 100 MB.", "Attachments can weigh up to 100 MB.")

        val DRIVE_UNAVAILABLE: String
            get() = tr(
                "No se pudo abrir Google Drive. Inténtalo de nuevo.",
                "Google Drive could not be opened. Try again.",
            )
    }
}
