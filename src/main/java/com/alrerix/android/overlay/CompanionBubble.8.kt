/*
 * Runs the floating companion bubble that an accessibility service draws over other apps, along
 * with the panels that open around it. A CompanionRuntime turns dictation and read requests into
 * CompanionIntents calls, and a CaptureStore tracks a capture session for this bubble, with its
 * coroutine work on the main thread. Taps and long presses on the bubble choose which panel is
 * open, and the bottom area shows that panel or, when none applies, the reader pill. remove()
 * stops dictation and reading and cancels the capture before it tears down the coroutine scope and
 * the window.
 */
package com.alrerix.android.overlay

import android.accessibilityservice.AccessibilityService
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.system.SystemEntry
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Floating companion bubble overlay and the panels shown around it.
 */
class CompanionBubble(private val service: AccessibilityService) {
    /**
     * The accessibility service is itself a Context, so no separate context needs to be passed in
     * or looked up.
     */
    private val context: Context = service

    /**
     * Each read start gets a new random reader session id, so two reads never share a session id.
     */
    private val runtime = CompanionRuntime(
        service = service,
        onDictationStart = { CompanionIntents.startDictation(context) },
        onDictationStop = { CompanionIntents.stopDictation(context) },
        onReadStart = { clip ->
            CompanionIntents.startRead(
                context,
                clip = clip,
                readerSessionId = UUID.randomUUID().toString()
            )
        },
        onReadStop = { CompanionIntents.stopRead(context) }
    )

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     * Dispatchers.Main.immediate runs work at once when the caller is already on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val captures = CaptureStore(context, scope)
    private val contextCaptureId = captureId()

    /**
     * Property initializers and init blocks run in source order, so captures and contextCaptureId
     * are already set here. Registering the id comes before activating it.
     */
    init {
        scope.launch {
            captures.register(contextCaptureId)
            captures.activate(contextCaptureId)
        }
    }

    private var target: FieldFocusAccessibilityService.Target? = null
    /**
     * Holds an insertion target for the next Ask send; sending reads it and clears it, and closing
     * the Ask panel dismisses it.
     */
    private var prepared: FieldFocusAccessibilityService.Target? = null

    /**
     * The position lambdas read the saved preferences each time they are called, and each reported
     * move is written back, so the bubble keeps its place across shows.
     */
    private val bubble = OverlayWindow(
        service = service,
        x = { OverlayPrefs.bubbleSnapshot(context).xPx },
        y = { OverlayPrefs.bubbleSnapshot(context).yPx },
        onPosition = { x, y -> OverlayPrefs.setBubble(context, x, y) },
        content = {
            BubbleHost(
                left = { LeftPanel() },
                bubble = {
                    Box(
                        modifier = Modifier.size(58.dp).clip(CircleShape)
                            .shadow(2.dp, CircleShape)
                            .background(OverlayChrome, CircleShape)
                            .border(1.dp, OverlayEdge, CircleShape)
                            .pointerInput(runtime) {
                                // A tap clears the panel when runtime.abort() returns true and
                                // opens the send panel otherwise. A long press toggles the read
                                // panel: it closes the panel if read is open and opens read if
                                // anything else is showing.
                                detectTapGestures(
                                    onTap = { if (runtime.abort()) panel = null else panel = BubblePanel.SEND },
                                    onLongPress = { panel = if (panel == BubblePanel.READ) null else BubblePanel.READ }
                                )
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(painterResource(R.drawable.ic_bubble), context.getString(R.string.companion_bubble), tint = OverlayButtonFg, modifier = Modifier.size(24.dp))
                    }
                },
                right = { RightPanel() },
                bottom = { BottomPanel() }
            )
        }
    )

    fun show() { bubble.show() }
    /**
     * The capture is marked cancelled and the intents are sent before scope.cancel(), which stops
     * any coroutine still running in the bubble's scope. The window goes last.
     */
    fun remove() {
        SystemEntry.close(context)
        CompanionIntents.stopDictation(context)
        CompanionIntents.stopRead(context)
        finishCapture(contextCaptureId, CaptureStatus.CANCELLED)
        scope.cancel()
        bubble.remove()
    }

    /**
     * Catches Exception, not Throwable, and reports it through runtime.notice with the generic
     * companion error string instead of letting it crash the service.
     */
    private fun safely(action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            runtime.notice(R.string.companion_error, e)
        }
    }

    @Composable
    private fun BottomPanel() {
        val state by runtime.state.collectAsState()
        val playing by runtime.reading.collectAsState()
        val active by captures.sessions.collectAsState()
        val position by OverlayPrefs.bubble(context).collectAsState()
        Box(Modifier.fillMaxWidth().padding(horizontal = 10.dp)) {
            if (panel == BubblePanel.ASK)
                AskPanel(
                    insertable = prepared == null && runtime.pastes(),
                    onSend = { text, context ->
                        val insert = prepared; prepared = null; panel = BubblePanel.RESULT
                        if (insert == null && runtime.pastes()) {
                            val request = AskRules.send(text, context); runtime.beginSource(CompanionTool.ASK, request.first, null, input = request.second)
                        } else runtime.begin(CompanionTool.ASK, text, insert)
                    }
                ) { dismissPrepared(); panel = null }
            else if (panel == BubblePanel.SOURCE)
                SourcePanel(sourceTool, { text -> source(sourceTool, text) }) { panel = null }
            else if (panel == BubblePanel.SEND)
                SendClipPanel { panel = null }
            else if (panel == BubblePanel.READ)
                ReadPastePanel(
                    onBatch = { text -> panel = null; runtime.beginSource(CompanionTool.READ, text) },
                    onReader = { panel = null; safely { context.startActivity(SystemEntry.intent(context, "read")) } },
                    onClose = { panel = null }
                )
            else if (panel == BubblePanel.RESULT && resultProcess(state) != null) {
                val process = requireNotNull(resultProcess(state))
                val model = resultModel(process)
                ResultPanel(model, collapsed, BUBBLE_LANGUAGES) { resultAction(process, it) }
            } else
                Box(Modifier.padding(start = 6.dp, end = 60.dp), contentAlignment = Alignment.TopStart) {
                    ReaderPill(playing, runtime::toggleReading, runtime::stopReading, runtime::skipReading)
                }
        }
    }
}
