/*
 * Starts one companion request for a tool. It first checks that the signed-in owner is loaded and
 * permitted, and refuses busy or empty cases with a notice. It then builds a process, registers it
 * with the runtime, and either starts audio capture or sends the field's text for processing. The
 * focused-field lease comes from the caller or is captured fresh. The finally block closes that
 * lease unless it was stored in runtime.targets, which then owns it.
 */
package com.alrerix.android.overlay

import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.LiveDictation
import java.util.UUID
import kotlinx.coroutines.launch

/** Begins a companion request; the field target is closed unless it is handed to the runtime. */
internal class CompanionBegin(
    private val preparedTarget: FieldFocusAccessibilityService.Target?,
    private val runtime: CompanionRuntime,
    private val tool: CompanionTool,
    private val mode: String?,
    private val instruction: String?,
) {
    suspend operator fun invoke() {
        var lease = preparedTarget
        var handed = false
        // Every early return below passes through the finally block, so a lease that was not
        // handed over is always closed.
        try {
        runtime.refreshOwnerNow()
        val owner = CaptureRuntime.owner(runtime.context) ?: return runtime.notice(R.string.companion_sign_in)
        // The loaded owner must equal the current owner; a stale or missing load is reported as an
        // access error.
        if (!runtime.permitted(owner) || !runtime.ownerLoaded || runtime.loadedOwner != owner) {
            return runtime.notice(R.string.companion_access_error)
        }
        if (tool == CompanionTool.DICTATE) runtime.sweepStale()
        // Dictation is refused while the overlay service is recording, while any capture session
        // is recording, or while another dictation process is still idle or listening.
        if (tool == CompanionTool.DICTATE && (OverlayDictationService.recording || runtime.captures.sessions.value.any { it.state == CaptureState.RECORDING } || runtime.state.value.processes.any { it.tool == CompanionTool.DICTATE && it.stage in setOf(CompanionStage.IDLE, CompanionStage.LISTENING) })) return runtime.notice(R.string.companion_capture_busy)
        if (tool == CompanionTool.DICTATE) LiveDictation.prewarm(runtime.context)
        // A target is captured only when none was prepared; the flag tells the service whether the
        // request is a dictation.
        lease = lease ?: FieldFocusAccessibilityService.instance?.captureTarget(tool == CompanionTool.DICTATE)
        if (lease == null && tool != CompanionTool.DICTATE) return runtime.notice(R.string.companion_no_text)
        if (lease?.closed == true) return runtime.notice(R.string.companion_changed)
        val source = lease?.snapshot?.source().orEmpty()
        if (tool != CompanionTool.DICTATE && source.isBlank()) return runtime.notice(R.string.companion_no_text)
        // Dictation starts IDLE until capture begins, and other tools go straight to PROCESSING.
        // Mode falls back to "quick" for CORRECT and to the instruction for TRANSLATE.
        val new = CompanionProcess(
            id = UUID.randomUUID().toString(),
            owner = owner,
            tool = tool,
            createdAt = System.currentTimeMillis(),
            stage = if (tool == CompanionTool.DICTATE) CompanionStage.IDLE else CompanionStage.PROCESSING,
            mode = mode ?: when (tool) {
                CompanionTool.CORRECT -> "quick"
                CompanionTool.TRANSLATE -> instruction
                else -> null
            },
        )
        if (tool == CompanionTool.READ) runtime.finishReading(runtime.detachReading())
        if (tool == CompanionTool.DICTATE) runtime.supersede()
        runtime.record(new, create = true)
        // Permission is checked again after recording, so access lost in the meantime marks the
        // new process as failed.
        if (!runtime.permitted(owner)) return runtime.fail(new, R.string.companion_access_error)
        if (tool == CompanionTool.READ) runtime.readingId = new.id
        else {
            // Dictation into this app's own field, or with no field while Practice
            // is active, is tracked as a practice take.
            if (tool != CompanionTool.DICTATE || lease?.snapshot?.packageName == runtime.context.packageName || (lease == null && BubblePractice.active)) {
                if (tool == CompanionTool.DICTATE) runtime.practiceTakes.add(new.id)
            }
            // Once the lease is stored here, the runtime owns it and the finally block leaves it
            // open.
            if (lease != null) { runtime.targets[new.id] = lease; handed = true }
        }
        if (tool == CompanionTool.DICTATE) runtime.scope.launch { runCaptureWorker(runtime) }
        if (tool == CompanionTool.DICTATE) runtime.startCapture(new)
        else {
            // READ processes are not stored in sources; all other text tools keep their original
            // text under the process id.
            if (tool != CompanionTool.READ) runtime.sources[new.id] = source
            runtime.requestText(new, source, runtime.request(new, instruction))
        }
        } finally { if (!handed) lease?.close() }
    }
}
