/*
 * Drives the floating companion bubble: it starts tools on captured text through the runtime,
 * turns a running process into the result panel's model and routes the panel's string actions back
 * to the runtime. A stack of problem cards is rebuilt from three observed flows (runtime state,
 * capture sessions and the dictation alert), and each card action is dispatched by name to the
 * runtime or the dictation service. The bubble's own notice comes from runtime.bubbleNotice and is
 * cleared only if it has not been replaced. Every action handler runs inside safely.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.permissions.PermissionGuideActivity
import com.alrerix.android.ui.WaNotice
import com.alrerix.android.ui.et

class CompanionBubble(
    private val context: Context,
    private val runtime: CompanionRuntime,
    private val captures: CaptureStore,
    private val bubble: OverlayWindow,
    private val notice: OverlayWindow,
) {

    companion object {
        @Volatile
        var onScreen = false
            private set
    }

    /** Runs a tool on the given text; every tool but reading aloud shows the result panel. */
    private fun source(tool: CompanionTool, text: String) {
        safely {
            // The panel is set before the tool starts, so the result panel is already open while
            // the process is still running.
            setPanel(if (tool == CompanionTool.READ) null else BubblePanel.RESULT)
            when (tool) {
                CompanionTool.TRANSLATE -> runtime.beginSource(tool, text, translateTarget())
                CompanionTool.PROMPT -> {
                    // Without a saved prompt there is nothing to run, so the panel closes again.
                    val promptText = OverlayPrefs.bubble(context).value.promptText
                    // Both conditions must hold: a null promptText short-circuits so beginSource
                    // is never called, and a null return from beginSource also counts as not
                    // handled.
                    val handled = promptText != null && runtime.beginSource(tool, text, prompt = promptText) != null
                    if (!handled) setPanel(null)
                }
                else -> runtime.beginSource(tool, text)
            }
        }
    }

    @Composable
    private fun resultModel(process: CompanionProcess): ResultModel = ResultModel(
        title = when (process.tool) {
            CompanionTool.TRANSLATE -> et("Traducir", "Translate")
            CompanionTool.CORRECT -> et("Corregir", "Correct")
            CompanionTool.ASK -> et("Pregúntale a tu IA", "Ask your AI")
            CompanionTool.PROMPT -> et("Tus prompts", "Your prompts")
            else -> et("Traducir", "Translate")
        },
        translatable = process.tool == CompanionTool.TRANSLATE || process.tool == CompanionTool.CORRECT,
        showMode = if (process.tool != CompanionTool.TRANSLATE) process.mode else null,
        detected = process.detected,
        target = if (process.tool == CompanionTool.TRANSLATE) process.mode
            else translateTarget(),
        text = process.result,
        processing = process.stage == CompanionStage.PROCESSING,
        status = process.message.takeIf { process.stage == CompanionStage.ERROR ||
            process.stage == CompanionStage.UNSUPPORTED || process.truncated },
        canInsert = runtime.canInsert(process.id),
        explanation = process.explanation,
    )

    /**
     * Actions arrive as strings: "mode:translate" reruns the process as TRANSLATE with the current
     * target, while any other "mode:x" reruns it as CORRECT with mode "x".
     */
    private fun resultAction(process: CompanionProcess, action: String) = safely {
        when {
            action.startsWith("mode:") -> {
                val mode = action.removePrefix("mode:")
                if (mode == "translate") runtime.rerun(process.id, CompanionTool.TRANSLATE, translateTarget())
                else runtime.rerun(process.id, CompanionTool.CORRECT, mode)
            }
            action.startsWith("target:") -> {
                val target = action.removePrefix("target:")
                // The chosen target is saved to the bubble prefs before the rerun, so later
                // translations keep it.
                OverlayPrefs.updateBubble(context) { it.copy(target = target) }
                runtime.rerun(process.id, CompanionTool.TRANSLATE, target)
            }
            action == "swap" -> runtime.swap(process.id)
            action == "collapse" -> collapsed = !collapsed
            action == "close" -> { setPanel(null); collapsed = false }
            // Overwrite is requested only when the result was truncated.
            action == "replace" -> runtime.insert(process.id, overwrite = process.truncated)
            action == "copy" -> runtime.copy(process.id)
            // Reading aloud starts a separate READ process on the result text and does nothing
            // while the result is null.
            action == "read" -> process.result?.let { runtime.beginSource(CompanionTool.READ, it) }
            action == "explanation" -> runtime.explanationAsNote(process.id)
            action == "report" -> runtime.reportResult(process.id)
            // A partial result that can continue is resumed; otherwise the whole process reruns
            // with its original tool and mode.
            action == "retry" -> if (process.canContinue) runtime.continueResult(process.id)
                else runtime.rerun(process.id, process.tool, process.mode)
        }
    }

    // ── Panels ────────────────────────────────────────────────────────────

    @Composable
    private fun Stack() {
        val state by runtime.state.collectAsState()
        val cards by captures.sessions.collectAsState()
        val alert by OverlayDictationService.alert.collectAsState()
        // The card list is recomputed on every recomposition, and isRecording is passed as a
        // function so BubbleProblems can check the live recording state.
        val problems = BubbleProblems.cards(state.processes, cards, alert, OverlayDictationService.Companion::isRecording)
        Box(
            Modifier.fillMaxWidth().padding(horizontal = 10.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            ProblemCards(problems) { card, action -> problemAction(card.process, action) }
        }
    }

    /**
     * "retry" and "transcribe" both go through runtime.retry, "copy" dismisses the card after
     * copying, and an unknown action string does nothing.
     */
    private fun problemAction(process: CompanionProcess, action: String) = safely {
        when (action) {
            "retry" -> runtime.retry(process.id)
            "transcribe" -> runtime.retry(process.id)
            "discard" -> runtime.dismiss(process.id)
            "save" -> OverlayDictationService.finish(context, finalize = false)
            "copy" -> { runtime.copy(process.id); runtime.dismiss(process.id) }
            "paste" -> runtime.pasteAgain(process.id)
            "resume" -> runtime.resumeCapture()
            "keep_going" -> OverlayDictationService.keepGoing()
            "note" -> runtime.openAsNote(process.id)
            "finish" -> OverlayDictationService.finish(context, finalize = true)
            "mic_test" -> context.startActivity(CompanionCaptureActivity.probe(context))
            "dictate_again" -> { runtime.dismiss(process.id); runtime.begin(CompanionTool.DICTATE) }
            "plan" -> runtime.openPlan()
            "permission" -> context.startActivity(
                PermissionGuideActivity.intent(context)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
            "recordings" -> runtime.openRecordings(process.id)
            "alert_ok" -> OverlayDictationService.dismissAlert()
            "alert_recordings" -> {
                // The alert is dismissed before the recordings open.
                OverlayDictationService.dismissAlert()
                runtime.openRecordings(process.id)
            }
        }
    }

    @Composable
    private fun Notice() {
        // When no notice is pending, nothing is drawn.
        val notice = runtime.bubbleNotice.collectAsState().value ?: return
        WaNotice(
            message = notice.text,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
            tone = if (notice.error) "error" else "info",
            onDismiss = { runtime.bubbleNotice.compareAndSet(notice, null) },
            persistent = notice.error,
            key = notice,
        )
    }

}
