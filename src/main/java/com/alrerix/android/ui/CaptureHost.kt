/*
 * Hosts the capture surface over the shell: it follows the capture jobs of the signed-in owner,
 * builds the surface's model from them and from the view model's capture service state, and
 * turns the surface's actions (and the commands the activity ledger hands over) into capture
 * service commands, capture repository calls or shell navigation.
 */
package com.alrerix.android.ui

import androidx.activity.ComponentActivity
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException
import com.alrerix.android.media.MediaImport
import com.alrerix.android.media.ArchiveImport
import com.alrerix.android.capture.CaptureDestination
import com.alrerix.android.capture.CaptureKind
import com.alrerix.android.meeting.MeetingRoomActivity
import com.alrerix.android.meeting.LinkReading
import com.alrerix.android.meeting.StreamTranslations
import com.alrerix.android.capture.CaptureOptions
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.R
import androidx.compose.runtime.MutableState
import androidx.compose.material3.SnackbarHostState
import android.net.Uri
import android.content.Context
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import com.alrerix.android.capture.CaptureService
import com.alrerix.android.capture.CancelSessionFirst
import kotlinx.coroutines.flow.first
import android.content.Intent
import com.alrerix.android.capture.LiveMeetingStream
import com.alrerix.android.capture.CaptureUiRepository
import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.NotesRepository
import com.alrerix.android.net.SpeechPlayer
import com.alrerix.android.net.TranslateClient
import org.json.JSONObject
import java.util.UUID

/**
 * The capture surface while [visible]; [setVisible] opens or closes it. [selectModule] and
 * [openAccount] leave it for a module or the account sheet, [library] draws the notes library
 * behind it and [module] is the module it was opened from (-1 for none).
 */
@Composable
internal fun CaptureHost(
    model: AppViewModel,
    state: CaptureViewState,
    visible: Boolean,
    setVisible: (Boolean) -> Unit,
    selectModule: (Int) -> Unit,
    openAccount: () -> Unit,
    library: @Composable () -> Unit,
    module: Int,
) {
    val context = LocalContext.current
    val activity = LocalActivity.current as? ComponentActivity
    val owner by model.captureOwner.collectAsState()
    val snapshot = remember(owner) { mutableStateOf(CaptureUiSnapshot()) }
    val finishing = remember { mutableStateOf<String?>(null) }
    // A take that heard no voice, with the transcription it asked for, until the voice check is answered.
    val noVoice = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // The speaker whose name the rename sheet edits.
    val renaming = remember { mutableStateOf<String?>(null) }
    // How many old dictation recordings are not yet linked into the recordings.
    val legacy = remember(owner) { mutableIntStateOf(0) }
    val live by LiveMeetingStream.display.collectAsState()
    val navigation = LocalCompactNavigation.current
    val actionError = et("No se pudo completar la acción.", "The action could not be completed.")
    val askLink = meetingAskLinkText()
    val notice = meetingNoticeText()
    LaunchedEffect(owner) {
        val current = owner ?: return@LaunchedEffect
        val repository = withContext(Dispatchers.IO) { CaptureUiRepository.open(context) }
        legacy.intValue = withContext(Dispatchers.IO) { legacyCount(repository) }
        repository.snapshot.collect(
            SnapshotCollector(repository, current, System.currentTimeMillis(), snapshot, context, model, actionError),
        )
    }
    val scope = rememberCoroutineScope()
    // Picked archives wait their turn to be listed; the one listed is offered in the archive sheet.
    val archive = remember { mutableStateOf<ArchiveChoice?>(null) }
    val archivesWaiting = remember { mutableStateOf(emptyList<Uri>()) }
    val archiveRepository = remember(owner) { mutableStateOf<CaptureUiRepository?>(null) }
    val archiveLock = remember { Mutex() }
    val archiveBusy = remember { mutableStateOf(false) }
    fun nextArchive() = captureHostNextArchive(archive, archivesWaiting, context, model, scope, archiveRepository, archiveLock, archiveBusy, owner.orEmpty(), actionError)
    // Files picked for transcription are copied in and shown as one file or as a batch; archives are opened first.
    val pickers = rememberCapturePickers { picked ->
        val (archives, uris) = picked.partition { context.contentResolver.getType(it) in ArchiveImport.MIME_TYPES }
        if (archives.isNotEmpty()) {
            archivesWaiting.value += archives
            if (archive.value == null && !archiveBusy.value) nextArchive()
        }
        if (uris.isNotEmpty()) scope.launch {
            try {
                withContext(Dispatchers.IO) { CaptureUiRepository.open(context).importPicked(uris, context, model, state, snapshot) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                model.setError(actionError)
            }
        }
    }
    // A new dictation goes into the destination and with the language the surface has chosen.
    fun startDictation(activity: ComponentActivity) = model.startCapture(
        activity,
        destination = CaptureDestination(state.destination, "android-note"),
        options = CaptureOptions(state.language, state.diarization, state.speakers),
    )
    // One capture id: the running session, else the one the surface has selected.
    fun target(): String? = model.captureService.sessionId ?: state.selectedId
    // Below 840dp the surface shows one page at a time, without the wide layout's selected item beside it.
    val narrow = LocalConfiguration.current.screenWidthDp < 840
    // Repository work off the main thread; a failure shows the action error.
    fun io(work: suspend (CaptureUiRepository) -> Unit) = scope.launch {
        try {
            withContext(Dispatchers.IO) { work(CaptureUiRepository.open(context)) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model.setError(actionError)
        }
    }
    // What a transcript does when done: go into the chosen note (a new one without), summarized if asked.
    fun delivery() = JSONObject().put("deliver", true).putOpt("note", state.destination).putOpt("folder", state.folder).put("summary", state.summary)
    // A file's transcription, again over the whole recording on Retranscribe.
    fun transcribe(id: String) = io { repo ->
        val duration = snapshot.value.items.firstOrNull { it.row.id == id }?.row?.duration ?: 0L
        val again = state.page == CapturePage.Retranscribe
        repo.continueTranscription(if (again) repo.transcriptionTarget(id, true, state.speakersFor(duration)) else id, delivery())
    }
    fun run(action: String) {
        val argument = action.substringAfter(':', "")
        when (action.substringBefore(':')) {
            "back", "minimize" -> setVisible(false)
            // A running capture stops untranscribed, its recording kept; once the service let it go and its audio is sealed, it is marked cancelled.
            "cancel" -> {
                model.captureService.sessionId?.let { id ->
                    context.startService(Intent(context, CaptureService::class.java).setAction(CaptureService.ACTION_STOP).putExtra(CaptureService.EXTRA_SAVE, false))
                    scope.launch {
                        runCatching {
                            withContext(Dispatchers.IO) {
                                CaptureService.state.first { it.sessionId != id }
                                CancelSessionFirst(CaptureRuntime.get(context).store, id).invoke(this)
                                cancelCapture(CaptureUiRepository.open(context), id)
                            }
                        }.onFailure { model.setError(actionError) }
                    }
                }
                state.sheet = CaptureSheet.None
                setVisible(false)
            }
            "dismiss-sheet" -> state.sheet = CaptureSheet.None
            "options" -> {
                state.photosWaiting = captureHostCountPhotos(context)
                state.sheet = CaptureSheet.Options
            }
            "language" -> state.sheet = CaptureSheet.Language
            "target" -> state.sheet = CaptureSheet.Target
            "speakers" -> state.sheet = CaptureSheet.Speakers
            "destination" -> state.sheet = CaptureSheet.Destination
            "purge-confirm" -> state.sheet = CaptureSheet.Purge
            "recording-options" -> {
                state.selectedId = argument.ifEmpty { state.selectedId }
                state.sheet = CaptureSheet.Recording
            }
            // A speaker's label sends rename:<speaker>; save-rename keeps the name with the capture.
            "rename" -> {
                renaming.value = argument
                state.name = snapshot.value.items.firstOrNull { it.row.id == target() }?.meta?.optJSONObject("speakerNames")?.optString(argument).orEmpty()
                state.sheet = CaptureSheet.Rename
            }
            "set-language" -> {
                state.language = argument.ifEmpty { null }
                state.sheet = CaptureSheet.None
            }
            "set-target" -> {
                state.target = argument.ifEmpty { null }
                state.sheet = CaptureSheet.None
            }
            "destination-new" -> {
                state.destination = null
                state.sheet = CaptureSheet.None
            }
            "destination-current" -> {
                state.destination = model.openNoteId
                state.sheet = CaptureSheet.None
            }
            "folder" -> {
                state.folder = argument.ifEmpty { null }
                state.sheet = CaptureSheet.None
            }
            "recordings", "open-recording" -> state.page = CapturePage.Recordings
            "pick", "pick-batch" -> pickers.choose()
            "start-dictation", "route" -> activity?.let { startDictation(it) }
            "start-meeting" -> activity?.let {
                state.page = CapturePage.Meeting
                model.startCapture(it, kind = CaptureKind.MEETING, destination = CaptureDestination(state.destination, "android-note"),
                    options = CaptureOptions(state.language, state.diarization, state.speakers))
            }
            "meeting-kind", "meeting-pick", "meeting-clear", "meeting-other", "meeting-no-link", "meeting-back", "meeting-review",
            "meeting-shared-open", "meeting-organize" ->
                if (!meetingStep(state, action.substringBefore(':'), argument.ifEmpty { null }, model.openNoteId)) setVisible(false)
            "meeting-paste" -> clipboardText(context)?.let { state.meetingLink = it }
            "meeting-open", "meeting-open-here", "meeting-last" -> {
                if (action == "meeting-last") state.meetingFromLast = true
                openMeetingFrom(context, state, action == "meeting-open-here", model.captureService.sessionId != null) { link, note, language ->
                    MeetingRoomActivity.open(context, link, note, language, captureHostGuestName(model))
                }
            }
            "meeting-room" -> MeetingRoomActivity.bringBack(context)
            "meeting-voice" -> run("start-meeting")
            "meeting-copy" -> when (argument) {
                "ask" -> askLink
                "notice" -> notice
                else -> (state.meetingReading() as? LinkReading.Found)?.passcode
            }?.let {
                copyText(context, it)
                state.meetingCopied = argument
            }
            "meeting-open-external" -> openWeb(context, model, "https://zoom.us")
            "meeting-register" -> (state.meetingReading() as? LinkReading.Rejected)?.address?.let { openWeb(context, model, it) }
            "meeting-transcribe-link" -> (state.meetingReading() as? LinkReading.Rejected)?.address?.let {
                state.url = it
                state.page = CapturePage.Link
                run("transcribe")
            }
            "meeting-share-note" -> {
                setVisible(false)
                selectModule(0)
                model.shareTextAsNote(state.meetingLink)
            }
            "meeting-recording" -> model.captureService.sessionId?.let { id ->
                state.selectedId = id
                state.page = if (model.captures.firstOrNull { it.session.id == id }?.session?.kind == CaptureKind.MEETING) CapturePage.Meeting else CapturePage.Dictation
            }
            "meeting-finish-other" -> {
                run("finish")
                meetingStep(state, "meeting-back", null, model.openNoteId)
            }
            "recover-reenter" -> scope.launch {
                runCatching { withContext(Dispatchers.IO) { CaptureUiRepository.open(context).reentryNote(argument) } }
                    .onSuccess { captureHostAction7(context, it, state, model) }.onFailure { model.setError(actionError) }
            }
            "cancel-meeting" -> state.sheet = CaptureSheet.CancelMeeting
            "presence-continue" -> model.captureCommand(CaptureService.ACTION_TRANSMISSION_RESUME)
            "summary", "insert-summary", "discard-summary" -> target()?.let { id ->
                scope.launch { runCatching { TranscriptNextSteps.run(context, id, action) }.onFailure { model.setError(actionError) } }
            }
            "finish" -> target()?.let { id ->
                if (CaptureService.voices[id]?.heard == false) captureHostNoVoice(id, delivery(), noVoice)
                captureHostStop(id, model, finishing)
                state.selectedId = id
                // A meeting goes on to its finish page, which follows its note being written and offers the summary.
                if (state.page == CapturePage.Meeting) state.page = CapturePage.Finished
            }
            "voice-anyway" -> noVoice.value?.let { (id, requested) ->
                noVoice.value = null
                io { it.continueTranscription(id, requested) }
            }
            "voice-dismiss" -> noVoice.value = null
            "menu" -> {
                setVisible(false)
                navigation.captureMenu()
            }
            "pause" -> model.captureCommand(CaptureService.ACTION_PAUSE)
            "resume" -> model.captureCommand(CaptureService.ACTION_RESUME)
            "takeover" -> model.captureCommand(CaptureService.ACTION_TAKEOVER)
            "transmission-resume" -> model.captureCommand(CaptureService.ACTION_TRANSMISSION_RESUME)
            "deliver" -> model.viewModelSaveDictation(null) { setVisible(false) }
            // The wide layout shows the selection beside the recordings; on a narrow screen a recording opens on its own page.
            "open" -> {
                state.selectedId = argument.ifEmpty { null }
                if (narrow && state.page == CapturePage.Recordings) snapshot.value.items.firstOrNull { it.row.id == argument }?.let {
                    state.sheet = CaptureSheet.None
                    state.page = when (it.row.kind) { "MEETING" -> CapturePage.Meeting; "DICTATION" -> CapturePage.Dictation; else -> CapturePage.File }
                }
            }
            "open-note" -> {
                setVisible(false)
                selectModule(0)
                model.openNote(argument)
            }
            "module" -> argument.toIntOrNull()?.let {
                setVisible(false)
                selectModule(it)
            }
            "account" -> openAccount()
            "retranscribe" -> (argument.ifEmpty { null } ?: target())?.let { model.recoverCapture(it, false) }
            // A capture's Retry retries its failed operations, off the main thread.
            "retry" -> (argument.ifEmpty { null } ?: target())?.let { id ->
                snapshot.value.operations.filter { it.captureId == id && it.state == "failed" }.forEach { op -> io { it.retry(op.id) } }
            }
            "cancel-file" -> argument.ifEmpty { null }?.let { id -> io { cancelCapture(it, id) } }
            "recover", "recover-keep" -> model.recoverCapture(argument, true)
            "recover-transcribe" -> model.recoverCapture(argument, false)
            "recover-resume" -> activity?.let { model.startCapture(it, argument, CaptureKind.valueOf(snapshot.value.items.first { i -> i.row.id == argument }.row.kind)) }
            "cancel-transcription" -> target()?.let { id -> io { it.cancelTranscription(id) } }
            "keep-cancelled" -> target()?.let { id -> io { it.keepCancelled(id) } }
            "read" -> model.speak(state.text)
            "translate" -> state.target?.let { language ->
                val text = state.text
                val owner = target()
                scope.launch {
                    when (val result = withContext(Dispatchers.IO) { TranslateClient.translate(context, text, language) }) {
                        is TranslateClient.Result.Success -> TextTools.run = ToolRun(TextTool.Translate, text = result.text, source = text, owner = owner)
                        is TranslateClient.Result.Failure -> model.setError(result.message)
                    }
                }
            }
            "transcribe" -> if (state.page == CapturePage.Link) {
                val payload = delivery().put("url", state.url.trim()).putOpt("language", state.language).put("diarization", state.speakersFor(0L))
                io { it.enqueue(UUID.randomUUID().toString(), "link", payload) }
            } else target()?.let(::transcribe)
            "retry-file" -> argument.ifEmpty { null }?.let(::transcribe)
            "transcribe-batch" -> state.batch.filter { it in state.selected }.also { state.batchRun = it }.forEach(::transcribe)
            "select" -> state.selected = state.selected + argument
            "deselect" -> state.selected = state.selected - argument
            "remove" -> {
                state.batch = state.batch - argument
                state.selected = state.selected - argument
            }
            "select-all" -> state.selected =
                if (state.batch.any { it !in state.selected }) state.selected + state.batch else state.selected - state.batch.toSet()
            "cancel-batch" -> batchProgress(state.batchRun, snapshot.value).files.filter { it.outcome == BatchOutcome.Pending }
                .forEach { run("cancel-file:${it.id}") }
            "retry-all" -> state.batch.forEach { run("retry:$it") }
            "keep-repeats" -> state.repeatsKept = true
            "skip-repeats" -> state.selected = state.selected - batchRepeats(state, snapshot.value).keys
            "create-folder" -> state.name.trim().let { name ->
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { NotesRepository.createFolder(context, name, null) } }
                        .onSuccess { run("folder:${it.id}") }.onFailure { model.setError(actionError) }
                }
            }
            "retry-photos" -> scope.launch { state.photosWaiting = withContext(Dispatchers.IO) { sendPendingPhotos(context) } }
            "reconnect" -> io { rescheduleCapture(it) }
            "link-old" -> state.sheet = CaptureSheet.LinkOld
            "link-old-confirm" -> io { repo ->
                repo.linkLegacy()
                setLegacyCount(legacy, legacyCount(repo), state)
            }
            "listen" -> io { repo ->
                (SpeechPlayer.playLocal(context, repo.originals(argument), repo::active) as? SpeechPlayer.Result.Failure)?.let { model.setError(it.message) }
            }
            "continue" -> {
                state.sheet = CaptureSheet.None
                transcribe(argument)
            }
            "trash", "trash-audio", "restore-audio" -> (argument.ifEmpty { null } ?: state.selectedId)?.let { id ->
                state.sheet = CaptureSheet.None
                io { it.trash(id, !action.startsWith("restore")) }
            }
            "purge" -> state.selectedId?.let { id ->
                state.sheet = CaptureSheet.None
                io { it.purge(id) }
            }
            // An interrupted recording is discarded: cancelled, then moved to the trash.
            "delete" -> io { repo ->
                cancelCapture(repo, argument)
                repo.trash(argument, true)
            }
            "move-note" -> model.moveLibraryNotes(setOf(argument.substringBefore(':')), argument.substringAfter(':').takeUnless { it == "null" })
            "save-rename" -> renaming.value?.let { speaker ->
                target()?.let { id ->
                    val name = state.name.trim()
                    state.sheet = CaptureSheet.None
                    io { it.metadata(id) { meta -> meta.put("speakerNames", (meta.optJSONObject("speakerNames") ?: JSONObject()).put(speaker, name)) } }
                }
            }
            else -> TechLog.w("capture", "action not handled here: $action")
        }
    }
    // Commands handed over by the activity ledger run once, then the request is cleared.
    LaunchedEffect(state.request) {
        val command = state.request ?: return@LaunchedEffect
        state.request = null
        run(command)
    }
    // A page that asked for a recording starts it once, when capture is ready (a shortcut can ask first).
    LaunchedEffect(state.startRequested, model.captureInitialized) {
        if (state.startRequested && model.captureInitialized) {
            state.startRequested = false
            activity?.let { startDictation(it) }
        }
    }
    // An in-person meeting's choices are kept for its finish, and its target given to its live
    // text, when it starts and whenever they change (a page meeting's room sets its own).
    val meeting = model.captureService.takeUnless { it.page }?.sessionId
        ?.takeIf { id -> snapshot.value.items.any { it.row.id == id && it.row.kind == CaptureKind.MEETING.name } }
    val choices = state.meetingChoiceValues()
    LaunchedEffect(meeting, choices) {
        val id = meeting ?: return@LaunchedEffect
        LiveMeetingStream.translateInto(id, state.target)
        try {
            withContext(Dispatchers.IO) { keepFinishChoices(CaptureUiRepository.open(context), id, JSONObject(choices).toString()) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            model.setError(actionError)
        }
    }
    if (!visible) return
    PlaceBackHandler(null) { setVisible(false) }
    val note = model.editorNote
    pickers.Chooser()
    Box(Modifier.fillMaxSize().testTag("capture-host")) {
        CaptureSurface(
            CaptureSurfaceModel(
                snapshot = snapshot.value,
                folders = model.folders.toList(),
                noteTitle = note?.title.orEmpty(),
                noteText = note?.content.orEmpty(),
                busy = model.savingCapture,
                legacy = legacy.intValue,
                noteTitles = model.notes.associate { it.id to it.title },
                service = model.captureService,
                noteFolders = model.notes.mapNotNull { n -> n.folderId?.let { n.id to it } }.toMap(),
                // The session's heard turns, each as the stream's translation of it with a target chosen,
                // then the pending text past the last turn (the pending text repeats the turns not yet saved).
                live = live?.takeIf { it.sessionId == model.captureService.sessionId }?.let { l ->
                    (l.turns.map { turn -> state.target?.let { StreamTranslations.translation(turn, it) } ?: turn.text } +
                        (l.turns.lastOrNull()?.let { l.text.substringAfterLast(it.text) } ?: l.text))
                        .filter(String::isNotBlank).joinToString(" ") { it.trim() }
                }.orEmpty(),
                finish = finishing.value?.takeIf { it == model.captureService.sessionId }?.let { FinishProgress.Closing },
                noVoice = noVoice.value?.takeIf { it.first == state.selectedId }?.let { (id, _) ->
                    FinishProgress.NoVoice(snapshot.value.items.firstOrNull { it.row.id == id }?.row?.low == true)
                },
            ),
            state,
            ::run,
            change = { key, value ->
                when (key) {
                    "url" -> state.url = value
                    "reading-text" -> state.text = value
                    "notes" -> target()?.let { id -> io { it.meetingNotes(id, value) } }
                }
            },
            background = library,
            module = module,
        )
        // The chosen entries of the archive are copied in and join the batch, then the next archive is listed.
        archive.value?.let { choice ->
            ArchiveSheet(choice, { archive.value = it }, onConfirm = {
                archive.value = choice.copy(busy = true)
                scope.launch {
                    try {
                        val repo = withContext(Dispatchers.IO) { CaptureUiRepository.open(context) }
                        val chosen = choice.listing.entries.filter { it.index in choice.chosen }
                        val imported = archiveLock.withLock { withContext(Dispatchers.IO) { repo.importArchive(choice.uri, choice.listing, chosen) } }
                        captureHostArchiveDone(repo, imported, state, snapshot, archive, archivesWaiting, context, model, scope,
                            archiveRepository, archiveLock, archiveBusy, owner.orEmpty(), actionError)
                    } catch (e: ArchiveImport.ArchiveError) {
                        captureHostArchiveError(model, e, archive)
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        captureHostClearBusy(archive)
                        model.setError(actionError)
                    }
                }
            }, onDismiss = ::nextArchive)
        }
    }
}

/** Shows [actionError] for a failed capture action while [owner] is still the signed-in capture owner. */
internal fun Context.fail(owner: String, vm: AppViewModel, actionError: String) {
    if (CaptureRuntime.owner(this) == owner) vm.setError(actionError)
}

/** The name a meeting shows for this person when they join again: their name, else their label. */
internal fun captureHostGuestName(vm: AppViewModel): String = vm.account.name ?: vm.account.label

/** Adds the [imported] captures to the batch, selects them and shows the batch page. */
internal fun captureHostAddToBatch(
    state: CaptureViewState,
    snapshot: MutableState<CaptureUiSnapshot>,
    imported: List<String>,
) {
    // A batch that starts empty starts with fresh speakers, as a shared batch does.
    if (state.batch.isEmpty() && snapshot.value.items.none { it.row.id in imported }) state.forgetBatchSpeakers()
    state.batch = (state.batch + imported).distinct()
    state.selected = state.selected + imported
    state.page = CapturePage.Batch
}

/**
 * Lists the next archive waiting in [archivesWaiting] and offers its files as the current
 * [archive] choice; with none waiting the choice is cleared. A listing failure is reported and
 * the queue moves on.
 */
internal fun captureHostNextArchive(
    archive: MutableState<ArchiveChoice?>,
    archivesWaiting: MutableState<List<Uri>>,
    context: Context,
    vm: AppViewModel,
    scope: CoroutineScope,
    repository: MutableState<CaptureUiRepository?>,
    actionsLock: Mutex,
    busy: MutableState<Boolean>,
    owner: String,
    actionError: String,
) {
    val next = archivesWaiting.value.firstOrNull()
    if (next == null) {
        archive.value = null
        return
    }
    archivesWaiting.value = archivesWaiting.value.drop(1)
    scope.launch {
        busy.value = true
        try {
            actionsLock.withLock {
                val repo = repository.value ?: CaptureUiRepository.open(context).also { repository.value = it }
                val name = MediaImport.displayName(context, next).orEmpty()
                val kind = ArchiveImport.kindOf(name, context.contentResolver.getType(next))
                    ?: throw ArchiveImport.ArchiveError(actionError)
                val listing = withContext(Dispatchers.IO) { ArchiveImport.list(MediaImport.archiveSource(context, next), kind) }
                selectArchive(repo, next, name, listing, archive)
            }
        } catch (e: ArchiveImport.ArchiveError) {
            captureHostArchiveError(vm, e, archive)
            captureHostNextArchive(archive, archivesWaiting, context, vm, scope, repository, actionsLock, busy, owner, actionError)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            TechLog.e("capture", "archive not listed", e)
            reportFailure(context, owner, vm, actionError)
            captureHostNextArchive(archive, archivesWaiting, context, vm, scope, repository, actionsLock, busy, owner, actionError)
        } finally {
            busy.value = false
        }
    }
}

/**
 * Reads the notes the batch's files went into and hands the assistant the batch as context; a
 * failed read offers to try again through a snackbar.
 */
internal fun captureHostAskBatch(
    vm: AppViewModel,
    context: Context,
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    batchAssistant: MutableState<Pair<BatchAsk, String>?>,
    ask: BatchAsk,
) {
    vm.libraryNotesText(
        ask.notes,
        ask.share(),
        onFailure = {
            scope.launch {
                captureHostRetryBatch(snackbar, context.getString(R.string.library_readfailure), context, ask, vm, scope, batchAssistant)
            }
        },
    ) { text -> batchAssistant.value = ask to ask.context(text) }
}
