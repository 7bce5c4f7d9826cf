/*
 * The companion's one runtime per process: it owns the process list (a CompanionStateMachine kept
 * on disk by a CompanionJournal), the queue every change goes through, the text requests, the
 * field targets handed over by CompanionBegin, reading aloud, and the notices the bubble, the app
 * or a toast show. Work is serialized on the CompanionTaskQueue, so records, deliveries and
 * reconciling against capture sessions never interleave. The extension files beside it
 * (ApplyRequestedText, FailRequest, AwaitTextTimeout, SweepAfterDelay, ShowNotice, …) hold more of
 * its steps.
 */
package com.alrerix.android.overlay

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.annotation.StringRes
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.PlanLink
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.system.AppReturn
import com.alrerix.android.system.SystemEntry
import com.alrerix.android.ui.InAppNotices
import com.alrerix.android.ui.noticeRoute
import java.io.File
import java.text.DateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the companion bubble says in its own notice window. */
data class BubbleNotice(val text: String, val error: Boolean)

/**
 * The companion runtime of this process; reach it through [get].
 */
class CompanionRuntime private constructor(val context: Context) {

    /** Main-thread scope: collectors, the queue and playback run here. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /** Every change of the process list goes through this queue, one at a time. */
    internal val queue = CompanionTaskQueue(scope) { notice(R.string.companion_error, it) }

    private val machine = CompanionStateMachine()
    private val journal = CompanionJournal(File(context.filesDir, "companion"))

    val state: StateFlow<CompanionState> = machine.state

    private val readingState = MutableStateFlow<ReadingState?>(null)
    val reading: StateFlow<ReadingState?> = readingState.asStateFlow()

    /** The notice the bubble shows; cleared by the bubble once it is dismissed. */
    val bubbleNotice = MutableStateFlow<BubbleNotice?>(null)

    private val revealedId = MutableStateFlow<String?>(null)
    /** A process the app should scroll to in the bubble settings, or null. */
    val revealed: StateFlow<String?> = revealedId.asStateFlow()

    /** Set when the bubble asks the app to open the recordings page; the app resets it. */
    val recordingsRequested = MutableStateFlow(false)

    private val insertedAt = MutableStateFlow(0L)
    /** When the last insertion landed, in epoch ms. */
    val lastInsertion: StateFlow<Long> = insertedAt.asStateFlow()

    internal val captures: CaptureStore get() = CaptureRuntime.get(context).store
    internal val textClient = CompanionTextClient(context)

    /** Running text requests by process id. */
    internal val requests = mutableMapOf<String, Job>()
    /** Field targets owned by the runtime, by process id. */
    internal val targets = mutableMapOf<String, FieldFocusAccessibilityService.Target>()
    /** The original text of each text request, by process id, for reruns. */
    internal val sources = mutableMapOf<String, String>()
    /** Waits for a dictation's text, by process id. */
    internal val deadlines = mutableMapOf<String, Job>()
    /** Dictations whose text came too late to be waited for. */
    internal val overdue = mutableSetOf<String>()
    /** Dictations taken in practice (own field or guide). */
    internal val practiceTakes = mutableSetOf<String>()
    /** The READ process being played, if any. */
    internal var readingId: String? = null

    /** Whether the process list of [loadedOwner] has been read from the journal. */
    internal var ownerLoaded = false
    internal var loadedOwner: String? = null

    internal val workerRunning = AtomicBoolean(false)

    private var player: MediaPlayer? = null
    private var playerFile: File? = null
    private var ticker: Job? = null

    // ── Owner and access ───────────────────────────────────────────────

    /** Loads the signed-in owner's processes when the owner changed. */
    internal suspend fun refreshOwnerNow() {
        val owner = CaptureRuntime.owner(context)
        if (ownerLoaded && owner == loadedOwner) return
        val loaded = if (owner == null) emptyList() else journal.load(owner) { TechLog.w("companion", "journal entry skipped", it) }
        machine.restore(loaded)
        loadedOwner = owner
        ownerLoaded = true
        sweepStale()
    }

    /** Queues [refreshOwnerNow]. */
    fun refreshOwner() {
        queue.submit { refreshOwnerNow() }
    }

    /** The owner is still signed in and the companion is consented to and on. */
    internal fun permitted(owner: String): Boolean =
        CaptureRuntime.owner(context) == owner && OverlayPrefs.hasConsent(context) && OverlayPrefs.isEnabled(context)

    // ── Notices ────────────────────────────────────────────────────────

    fun notice(@StringRes message: Int, error: Exception? = null) = notice(context.getString(message), error)

    /** Shows [text] where the person is: in the app, on the bubble, or as a toast. */
    fun notice(text: String, error: Exception? = null) {
        if (error != null) TechLog.e("companion", text, error)
        val show = { showNotice(noticeRoute(InAppNotices.appShown, CompanionBubble.onScreen), text, error) }
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) show() else scope.launch { show() }
    }

    fun reveal(id: String?) {
        revealedId.value = id
    }

    fun clearRevealed() {
        revealedId.value = null
    }

    /** The label of an installed app, or null when it is not known. */
    fun appLabel(packageName: String): String? = try {
        val info = context.packageManager.getApplicationInfo(packageName, 0)
        context.packageManager.getApplicationLabel(info).toString()
    } catch (_: Exception) {
        null
    }

    // ── Process list ───────────────────────────────────────────────────

    /** What the focused field supports, as the accessibility service reads it. */
    internal fun focus(support: FieldSupport) {
        if (state.value.support != support) machine.focus(support)
    }

    internal fun process(id: String): CompanionProcess? = state.value.processes.firstOrNull { it.id == id }

    /** Records a process in the state and on disk; [create] selects it. */
    internal suspend fun record(process: CompanionProcess, create: Boolean = false) {
        machine.record(process, select = create)
        journal.save(process) { TechLog.w("companion", "journal entry skipped", it) }
    }

    /** Marks a process failed with [message]; a capture-backed one offers retry. */
    internal suspend fun fail(process: CompanionProcess, @StringRes message: Int, error: Exception? = null) {
        val current = process(process.id) ?: process
        if (error != null) TechLog.e("companion", "process failed", error)
        if (current.tool == CompanionTool.READ && readingId == current.id) detachReading()
        record(
            current.copy(
                stage = CompanionStage.ERROR,
                message = context.getString(message),
                action = CompanionAction.RETRY,
            ),
        )
        notice(message, error)
    }

    /** The process for [id] while it still waits for its microphone. */
    fun pendingCapture(id: String): CompanionProcess? =
        process(id)?.takeIf { it.tool == CompanionTool.DICTATE && it.stage == CompanionStage.IDLE }

    fun isPractice(id: String): Boolean = id in practiceTakes

    /** Something is running: a process or reading aloud. */
    fun busy(): Boolean = BubbleVisibility.active(state.value.processes) || reading.value != null

    /** No field can be written into: results go to the clipboard for pasting. */
    fun pastes(): Boolean = !AutoWrite.connected

    fun lastDictation(): CompanionProcess? =
        state.value.processes.lastOrNull { it.tool == CompanionTool.DICTATE && !it.result.isNullOrBlank() }

    fun canInsert(id: String): Boolean {
        val process = process(id) ?: return false
        return process.canInsert(acceptTruncated = true) && (targets[id]?.closed == false || !pastes())
    }

    /** Drops stale dictations: IDLE past its grace, LISTENING with no service. */
    internal suspend fun sweepStale() {
        val now = System.currentTimeMillis()
        state.value.processes.filter {
            StaleDictation.stale(it, now, OverlayDictationService.instance != null, OverlayDictationService.holds(it.id))
        }.forEach {
            record(
                it.copy(
                    stage = CompanionStage.ERROR,
                    message = context.getString(R.string.companion_capture_cancelled),
                    action = if (it.captureId != null) CompanionAction.RETRY else CompanionAction.NOT_STARTED,
                ),
            )
        }
    }

    /** A new dictation puts every older problem card away. */
    internal suspend fun supersede() {
        BubbleProblems.superseded(state.value.processes, captures.sessions.value, CompanionSupersedeHolds(OverlayDictationService))
            .mapNotNull(::process)
            .forEach { record(it.copy(dismissed = true)) }
    }

    // ── Starting ───────────────────────────────────────────────────────

    /** Starts [tool] on the focused field (or on [target] when one was prepared). */
    fun begin(
        tool: CompanionTool,
        instruction: String? = null,
        target: FieldFocusAccessibilityService.Target? = null,
        prompt: String? = null,
        mode: String? = null,
    ) {
        queue.submit { CompanionBegin(target, this, tool, mode, prompt ?: instruction)() }
    }

    /**
     * Starts [tool] on text the person typed or pasted; no field is written. Returns the new
     * process, or null when it could not start.
     */
    fun beginSource(
        tool: CompanionTool,
        text: String,
        mode: String? = null,
        prompt: String? = null,
        input: String? = null,
    ): CompanionProcess? {
        val owner = CaptureRuntime.owner(context) ?: return null.also { notice(R.string.companion_sign_in) }
        if (!permitted(owner)) return null.also { notice(R.string.companion_access_error) }
        if (text.isBlank()) return null.also { notice(R.string.companion_no_text) }
        val new = CompanionProcess(
            id = UUID.randomUUID().toString(),
            owner = owner,
            tool = tool,
            createdAt = System.currentTimeMillis(),
            stage = CompanionStage.PROCESSING,
            mode = mode ?: if (tool == CompanionTool.CORRECT) CompanionProcess.QUICK else null,
        )
        queue.submit {
            if (tool == CompanionTool.READ) finishReading(detachReading())
            record(new, create = true)
            if (tool == CompanionTool.READ) readingId = new.id else sources[new.id] = text
            requestText(new, text, request(new, prompt ?: input))
        }
        return new
    }

    /** The instruction the text client gets for [process]. */
    internal fun request(process: CompanionProcess, instruction: String?): String = when (process.tool) {
        CompanionTool.TRANSLATE -> process.mode ?: instruction ?: defaultTranslationTarget()
        CompanionTool.CORRECT -> if (process.mode == CompanionProcess.TEACHER) TEACHER_INSTRUCTION else QUICK_INSTRUCTION
        CompanionTool.ASK, CompanionTool.PROMPT -> instruction ?: AskRules.ALONE
        CompanionTool.READ, CompanionTool.DICTATE -> instruction.orEmpty()
    }

    /** Sends a text request; the answer is applied on the queue. */
    internal fun requestText(process: CompanionProcess, source: String, instruction: String, partial: String? = null) {
        requests.remove(process.id)?.cancel()
        requests[process.id] = scope.launch {
            try {
                val output = withContext(Dispatchers.IO) {
                    CompanionRequestTextOutput(this@CompanionRuntime, process, source, instruction, partial).run()
                }
                queue.submit { applyRequestedText(process, output, partial, source, instruction) }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                queue.submit { failRequest(process, e) }
            }
        }
    }

    // ── Capture (dictation) ────────────────────────────────────────────

    /** Hands a new dictation to the microphone service. */
    internal fun startCapture(process: CompanionProcess) {
        scope.launch { sweepAfterDelay() }
        try {
            context.startForegroundService(
                Intent(context, OverlayDictationService::class.java)
                    .setAction(OverlayDictationService.ACTION_START)
                    .putExtra("companion_process_id", process.id)
                    .putExtra(OverlayDictationService.EXTRA_DIRECT, true),
            )
        } catch (e: Exception) {
            TechLog.w("companion", "microphone service not started from the bubble", e)
            captureNeedsScreen(process.id)
        }
    }

    /** The microphone may only start from a visible screen: open the transparent one. */
    fun captureNeedsScreen(id: String) {
        try {
            context.startActivity(CompanionCaptureActivity.start(context, id))
        } catch (e: Exception) {
            queue.submit { process(id)?.let { fail(it, R.string.companion_error, e) } }
        }
    }

    fun captureStarted(id: String, session: String) {
        queue.submit {
            val process = process(id) ?: return@submit
            record(process.copy(stage = CompanionStage.LISTENING, captureId = session))
        }
    }

    /** The microphone stopped: wait for the text, keep the audio, or report silence. */
    fun captureFinished(id: String, transcribing: Boolean, hadVoice: Boolean) {
        queue.submit {
            val process = process(id) ?: return@submit
            when {
                !transcribing -> record(
                    process.copy(
                        stage = CompanionStage.ERROR,
                        message = context.getString(R.string.companion_slow_saved),
                        action = CompanionAction.OPEN_RECORDINGS,
                    ),
                )
                !hadVoice -> record(
                    process.copy(
                        stage = CompanionStage.ERROR,
                        message = context.getString(R.string.companion_capture_cancelled),
                        action = CompanionAction.CONFIRM_SILENT,
                    ),
                )
                else -> {
                    record(process.copy(stage = CompanionStage.PROCESSING))
                    deadlines.remove(id)?.cancel()
                    deadlines[id] = scope.launch {
                        delay(StaleDictation.TEXT_DEADLINE_MS)
                        queue.submit { awaitTextTimeout(id) }
                    }
                    reconcile(captures.sessions.value)
                }
            }
        }
    }

    /** Returns the failed process, or null when [id] is not known. */
    fun captureFailed(id: String, error: Exception): CompanionProcess? {
        val process = process(id) ?: return null
        queue.submit { fail(process, R.string.companion_error, error) }
        return process
    }

    fun resumeCapture() = OverlayDictationService.resume(context)

    /** Brings each waiting dictation in step with its capture session. */
    internal suspend fun reconcile(sessions: List<CaptureSession>) {
        for (process in state.value.processes) {
            if (process.tool != CompanionTool.DICTATE || process.stage != CompanionStage.PROCESSING) continue
            val session = sessions.firstOrNull { it.id == process.captureId } ?: continue
            when (session.state) {
                CaptureState.COMPLETED -> {
                    deadlines.remove(process.id)?.cancel()
                    val text = withContext(Dispatchers.IO) {
                        captures.orderedResults(session.id, process.owner).joinToString(" ") { it.second.trim() }.trim()
                    }
                    if (text.isBlank()) {
                        record(
                            process.copy(
                                stage = CompanionStage.ERROR,
                                message = context.getString(R.string.companion_capture_cancelled),
                                action = CompanionAction.CONFIRM_SILENT,
                            ),
                        )
                    } else {
                        record(process.copy(stage = CompanionStage.RESULT_READY, result = text, action = CompanionAction.INSERT))
                        overdue.remove(process.id)
                        deliver(process.id)
                    }
                }
                CaptureState.ERROR -> {
                    deadlines.remove(process.id)?.cancel()
                    fail(process, R.string.companion_error)
                }
                else -> Unit
            }
        }
    }

    /** Retries a failed process: a capture is sent again, a text request rerun. */
    fun retry(id: String) {
        queue.submit {
            val process = process(id) ?: return@submit
            val captureId = process.captureId
            if (captureId != null) {
                record(process.copy(stage = CompanionStage.PROCESSING, message = null))
                withContext(Dispatchers.IO) { CompanionRetryAction(this@CompanionRuntime, captureId).run() }
                overdue.remove(id)
                reconcile(captures.sessions.value)
            } else {
                rerunNow(process, process.tool, process.mode)
            }
        }
    }

    // ── Results ────────────────────────────────────────────────────────

    /** Runs the source of [id] again as [tool] with [mode]; a new process takes its place. */
    fun rerun(id: String, tool: CompanionTool, mode: String?) {
        queue.submit { process(id)?.let { rerunNow(it, tool, mode) } }
    }

    private suspend fun rerunNow(process: CompanionProcess, tool: CompanionTool, mode: String?) {
        val source = sources[process.id] ?: return notice(R.string.companion_no_text)
        val new = process.copy(
            id = UUID.randomUUID().toString(),
            tool = tool,
            createdAt = System.currentTimeMillis(),
            stage = CompanionStage.PROCESSING,
            result = null,
            message = null,
            action = null,
            insertionAttempted = false,
            truncated = false,
            continuationSource = null,
            continuationInstruction = null,
            resultCopied = false,
            detected = null,
            explanation = null,
            mode = mode ?: if (tool == CompanionTool.CORRECT) CompanionProcess.QUICK else null,
            dismissed = false,
        )
        requests.remove(process.id)?.cancel()
        targets.remove(process.id)?.let { targets[new.id] = it }
        sources[new.id] = source
        record(process.copy(dismissed = true))
        record(new, create = true)
        requestText(new, source, request(new, mode))
    }

    /** Translates the result back: the target becomes the detected language. */
    fun swap(id: String) {
        queue.submit {
            val process = process(id) ?: return@submit
            val result = process.result ?: return@submit
            val back = process.detected ?: return@submit notice(R.string.companion_no_text)
            sources[process.id] = result
            rerunNow(process, CompanionTool.TRANSLATE, back)
        }
    }

    /** Asks for the rest of a cut-off answer. */
    fun continueResult(id: String) {
        queue.submit {
            val process = process(id) ?: return@submit
            if (!process.canContinue) return@submit
            val source = process.continuationSource ?: return@submit
            val instruction = process.continuationInstruction ?: return@submit
            record(process.copy(stage = CompanionStage.PROCESSING, message = null))
            requestText(process, source, instruction, partial = process.result)
        }
    }

    /** Writes the result into its field; [overwrite] accepts a cut-off result. */
    fun insert(id: String, overwrite: Boolean = false) {
        queue.submit { deliver(id, overwrite) }
    }

    /**
     * Puts a ready result where it belongs: into its field when one is held, otherwise on the
     * clipboard with a notice.
     */
    internal suspend fun deliver(id: String, overwrite: Boolean = false) {
        val process = process(id) ?: return
        if (!process.canInsert(acceptTruncated = overwrite)) return
        val text = process.result ?: return
        val target = targets[id]?.takeUnless { it.closed }
        if (target == null) {
            // Nothing to write into: a dictation waits on the clipboard for pasting.
            if (process.tool == CompanionTool.DICTATE || !pastes()) unsupported(process, null)
            else copyToPaste(process)
            return
        }
        val attempted = Ref.ObjectRef<CompanionProcess>()
        attempted.element = process
        val delivery = try {
            target.insert(
                text,
                InsertionPolicy.mode(process.tool),
                stillAuthorized = { permitted(process.owner) },
                beforeMutation = { deliverAttempt(attempted, process) },
            )
        } catch (e: Exception) {
            TechLog.w("companion", "insertion failed", e)
            FieldFocusAccessibilityService.Delivery.failed(e)
        }
        targets.remove(id)?.close()
        if (delivery.inserted) {
            record(attempted.element.copy(stage = CompanionStage.INSERTED, insertionAttempted = true, action = null))
            insertedAt.value = System.currentTimeMillis()
            ClipboardSync.later { ClipboardHistory.record(context, text, clipKind(process.tool)) }
        } else {
            unsupported(attempted.element, delivery)
        }
    }

    /** The field did not take the text: keep it on the clipboard and say so. */
    private suspend fun unsupported(process: CompanionProcess, delivery: FieldFocusAccessibilityService.Delivery?) {
        val copied = copyToClipboard(process.result.orEmpty(), clipKind(process.tool))
        val unconfirmed = delivery?.unconfirmed == true
        val message = CompanionNotice.message(copied, unconfirmed && CompanionNotice.confirmsWriting(android.os.Build.VERSION.SDK_INT))
        record(
            process.copy(
                stage = CompanionStage.UNSUPPORTED,
                message = context.getString(message),
                action = CompanionAction.COPY,
                resultCopied = copied || process.resultCopied,
            ),
        )
        if (!CompanionBubble.onScreen && !CompanionNotice.unsupported(context, process.id, message)) notice(message)
    }

    /** Copies a ready result for pasting. */
    internal suspend fun copyToPaste(process: CompanionProcess) {
        val text = process.result ?: return
        if (copyToClipboard(text, clipKind(process.tool))) {
            record(process.copy(resultCopied = true))
            notice(R.string.companion_copied)
        }
    }

    fun copy(id: String) {
        queue.submit { process(id)?.let { copyToPaste(it) } }
    }

    /** Copies the last dictation; the job ends when the copy is done. */
    fun copyLast(): Job = scope.launch {
        queue.submit {
            refreshOwnerNow()
            val last = lastDictation() ?: return@submit notice(R.string.companion_no_text)
            copyToPaste(last)
        }.await()
    }

    /** Writes the last dictation into the focused field. */
    fun pasteLast() {
        queue.submit {
            val last = lastDictation() ?: return@submit notice(R.string.companion_no_text)
            pasteText(last)
        }
    }

    /** Writes the result of [id] into the focused field, or copies it. */
    fun pasteAgain(id: String) {
        queue.submit { process(id)?.let { pasteText(it) } }
    }

    private suspend fun pasteText(process: CompanionProcess) {
        val text = process.result ?: return
        val target = FieldFocusAccessibilityService.instance?.captureTarget(true)
        if (target == null) {
            copyToPaste(process)
            return
        }
        try {
            val delivery = target.insert(text, InsertMode.CURSOR, { permitted(process.owner) }, {})
            if (delivery.inserted) insertedAt.value = System.currentTimeMillis() else copyToPaste(process)
        } finally {
            target.close()
        }
    }

    private fun copyToClipboard(text: String, kind: ClipKind): Boolean = try {
        context.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText(context.getString(R.string.companion_title), text))
        ClipboardSync.later { ClipboardHistory.record(context, text, kind) }
        true
    } catch (e: Exception) {
        TechLog.w("companion", "result not copied", e)
        false
    }

    private fun clipKind(tool: CompanionTool): ClipKind = when (tool) {
        CompanionTool.DICTATE -> ClipKind.DICTATED
        CompanionTool.TRANSLATE -> ClipKind.TRANSLATED
        CompanionTool.CORRECT -> ClipKind.CORRECTED
        CompanionTool.ASK, CompanionTool.PROMPT -> ClipKind.ANSWERED
        CompanionTool.READ -> ClipKind.COPIED
    }

    fun dismiss(id: String) {
        queue.submit {
            val process = process(id) ?: return@submit
            targets.remove(id)?.close()
            record(process.copy(dismissed = true))
        }
    }

    /** Saves the explanation of [id] as a note. */
    fun explanationAsNote(id: String) {
        queue.submit {
            val process = process(id) ?: return@submit
            val explanation = process.explanation ?: return@submit
            withContext(Dispatchers.IO) { ExplanationNote(this@CompanionRuntime, process, explanation)() }
            notice(context.getString(R.string.companion_explanation_title))
        }
    }

    /** Saves the result of [id] as a note and opens it in the app. */
    fun openAsNote(id: String) {
        queue.submit {
            val process = process(id) ?: return@submit
            val text = process.result ?: return@submit notice(R.string.companion_no_text)
            withContext(Dispatchers.IO) { saveAsNote(process, text) }
            record(process.copy(dismissed = true))
            openApp()
        }
    }

    /** Keeps a report of a bad result in the tech log and opens the app to send it. */
    fun reportResult(id: String) {
        val process = process(id) ?: return
        TechLog.w("companion", "result reported: ${process.tool} ${process.mode} ${process.stage} ${process.message.orEmpty()}")
        openApp()
    }

    fun openRecordings(id: String) {
        recordingsRequested.value = true
        reveal(id)
        openApp()
    }

    fun openPlan() {
        PlanLink.requested.value = true
        openApp()
    }

    fun openPromptSettings() {
        reveal(PROMPTS)
        openApp()
    }

    private fun openApp() {
        try {
            context.startActivity(AppReturn.intent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            notice(R.string.companion_error, e)
        }
    }

    /** The companion was turned off: stop the microphone, reading and requests. */
    fun disable() {
        OverlayDictationService.stop(context)
        stopReading()
        requests.values.forEach { it.cancel() }
        requests.clear()
        targets.values.forEach { it.close() }
        targets.clear()
        BubbleHost.refresh(context)
        SystemEntry.refreshNotice(context)
    }

    /** The title a saved result gets as a note. */
    internal fun noteTitle(process: CompanionProcess): String =
        context.getString(toolLabel(process.tool)) + " " +
            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(process.createdAt))

    // ── Reading aloud ──────────────────────────────────────────────────

    /** Plays the audio of a READ answer: a URL or a base64 data URL. */
    internal suspend fun play(process: CompanionProcess, audio: String) {
        stopPlayer()
        val source = if (audio.startsWith("data:")) {
            File(context.cacheDir, "reading-${process.id}.mp3").also { file ->
                withContext(Dispatchers.IO) { writeAudio(file, audio) }
                playerFile = file
            }.absolutePath
        } else audio
        val speed = readingState.value?.speed ?: 1f
        val media = MediaPlayer()
        player = media
        media.setOnErrorListener { _, what, extra ->
            queue.submit { failPlayback(process, what, extra) }
            true
        }
        media.setOnCompletionListener { finishReading(process.id) }
        media.setOnPreparedListener {
            try {
                it.playbackParams = PlaybackParams().setSpeed(speed)
            } catch (e: Exception) {
                TechLog.w("companion", "reading speed not set", e)
            }
            it.start()
            readingState.value = ReadingState(process.id, true, 0f, speed)
            tick(process.id)
        }
        media.setDataSource(source)
        media.prepareAsync()
        readingState.value = ReadingState(process.id, false, 0f, speed)
    }

    private fun tick(id: String) {
        ticker?.cancel()
        ticker = scope.launch {
            while (isActive) {
                val media = player ?: break
                val duration = media.duration.takeIf { it > 0 } ?: 1
                readingState.value = readingState.value?.takeIf { it.id == id }
                    ?.copy(playing = media.isPlaying, progress = (media.currentPosition.toFloat() / duration).coerceIn(0f, 1f))
                delay(250)
            }
        }
    }

    /** Ends reading [id]: the READ process is finished and its audio removed. */
    internal fun finishReading(id: String?) {
        if (id == null) return
        if (readingId == id) readingId = null
        if (readingState.value?.id == id) stopPlayer()
        queue.submit {
            val process = process(id) ?: return@submit
            if (process.stage == CompanionStage.PROCESSING) record(process.copy(stage = CompanionStage.FINISHED))
        }
    }

    /** Takes the current reading away from the player; returns its process id. */
    internal fun detachReading(): String? {
        val id = readingId ?: readingState.value?.id
        readingId = null
        return id
    }

    private fun stopPlayer() {
        ticker?.cancel()
        ticker = null
        player?.let {
            try {
                it.release()
            } catch (e: Exception) {
                TechLog.w("companion", "player not released", e)
            }
        }
        player = null
        playerFile?.let {
            try {
                removeAudio(it)
            } catch (e: Exception) {
                TechLog.w("companion", "reading audio kept", e)
            }
        }
        playerFile = null
        readingState.value = null
    }

    fun toggleReading() {
        val media = player ?: return
        if (media.isPlaying) media.pause() else media.start()
        readingState.value = readingState.value?.copy(playing = media.isPlaying)
    }

    fun stopReading() {
        finishReading(detachReading())
        stopPlayer()
    }

    /** Cycles the reading speed through [SPEEDS]. */
    fun nextSpeed() {
        val current = readingState.value ?: return
        val next = SPEEDS[(SPEEDS.indexOfFirst { it in (current.speed - 0.01f)..(current.speed + 0.01f) } + 1).mod(SPEEDS.size)]
        player?.let {
            try {
                val playing = it.isPlaying
                it.playbackParams = it.playbackParams.setSpeed(next)
                if (!playing) it.pause()
            } catch (e: Exception) {
                TechLog.w("companion", "reading speed not set", e)
            }
        }
        readingState.value = current.copy(speed = next)
    }

    init {
        refreshOwner()
        scope.launch { runCaptureWorker(this@CompanionRuntime) }
    }

    companion object {
        /** [reveal] value that asks for the prompt settings rather than a process. */
        const val PROMPTS = "prompts"

        private val SPEEDS = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)

        private const val WHY_MARK = "---"
        private const val QUICK_INSTRUCTION =
            "Correct spelling, grammar and punctuation. Keep the language, meaning, tone and formatting."
        private const val TEACHER_INSTRUCTION =
            QUICK_INSTRUCTION + " After the corrected text, write a line with only $WHY_MARK and then briefly explain each change."

        @Volatile
        private var instance: CompanionRuntime? = null

        fun get(context: Context): CompanionRuntime =
            instance ?: synchronized(this) {
                instance ?: CompanionRuntime(context.applicationContext).also { instance = it }
            }

        /** Splits a teacher answer into the corrected text and its explanation. */
        fun teacherParts(text: String): Pair<String, String?> {
            val lines = text.lines()
            val at = lines.indexOfFirst { it.trim() == WHY_MARK }
            if (at < 0) return text to null
            val answer = lines.take(at).joinToString("\n").trim()
            val why = lines.drop(at + 1).joinToString("\n").trim()
            return answer to why.takeIf { it.isNotEmpty() }
        }
    }
}

/**
 * Follows the capture sessions for dictations; only one worker runs at a time, however often it
 * is started.
 */
internal suspend fun runCaptureWorker(runtime: CompanionRuntime) {
    if (!runtime.workerRunning.compareAndSet(false, true)) return
    try {
        // The store is recovered off the main thread on first use.
        CaptureRuntime.initialize(runtime.context).store.sessions.collect(SessionsCollector(runtime))
    } finally {
        runtime.workerRunning.set(false)
    }
}
