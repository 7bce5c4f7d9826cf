/*
 * Shows a draggable floating bubble and a set of companion overlay windows, each built with
 * window() around Compose content. The content reads Compose snapshot fields declared here, so
 * changing a field recomposes the matching window. The init block restores the saved side and
 * height, wires touch and accessibility handling, and starts collectors on runtime, capture, alert
 * and reset flows that call the on* handlers. A snapshotFlow over the key UI fields calls
 * refreshSurface after any of them changes. Taps and menu picks arrive through commands, which
 * either opens a panel first or starts the runtime directly.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch

/**
 * The floating companion bubble and the overlay windows around it: the menus,
 * the fan, the bottom pill, the clipboard stack, the drop target and the notice.
 */
class CompanionBubble(private val context: Context, private val runtime: CompanionRuntime) {

    private val manager = context.getSystemService(WindowManager::class.java)
    private val owner = OverlayOwner()
    /**
     * SupervisorJob keeps one failing collector from cancelling the others. Main.immediate runs
     * work at once when already on the main thread instead of re-posting it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Posts the delayed close used by the menu and fan touch listeners, so the runnable can be
     * cancelled by removeCallbacks.
     */
    private val main = Handler(Looper.getMainLooper())
    private val captures = CaptureRuntime.get(context).store

    /**
     * These are Compose state so the window content recomposes and the snapshotFlow in init sees
     * each change.
     */
    private var menu by mutableStateOf(false)
    private var panel by mutableStateOf<BubblePanel?>(null)
    private var sourceTool by mutableStateOf(CompanionTool.CORRECT)
    private var collapsed by mutableStateOf(false)
    private var problemsHidden by mutableStateOf(false)
    private var fan by mutableStateOf<FanPage?>(null)
    private var dragging by mutableStateOf(false)
    private var overDrop by mutableStateOf(false)
    private var side by mutableStateOf(BubbleSide.RIGHT)
    private var prompts by mutableStateOf<List<BubblePrompt>>(emptyList())

    /**
     * A tap starts dictation. The chip shows the dictating look only while the runtime phase is
     * RUNNING.
     */
    private val bubble = window(touchable = true, onTap = { runtime.begin(CompanionTool.DICTATE) }) {
        CompanionBubbleChip(
            dictating = runtime.state.collectAsState().value.phase == CompanionPhase.RUNNING,
            overDrop = overDrop,
            side = side,
            transparent = OverlayPrefs.bubble(context).collectAsState().value.transparent,
        )
    }
    private val menus = window(content = {
        CompanionMenus(
            tool = runtime.state.collectAsState().value.tool,
            dragging = dragging,
            overDrop = overDrop,
            page = fan,
            pastes = runtime.pastes(),
            commands = commands,
        )
    })
    private val fanWindow = window(x = -1, content = {
        FanPageFan(page = fan, commands = commands)
    })
    private var fanMax by mutableIntStateOf(420)
    private var fanAbove by mutableStateOf(true)
    /**
     * LinkedHashMap keeps pages in the order their sizes were first recorded.
     */
    private val fanNeed: MutableMap<FanPage, Int> = LinkedHashMap()
    /** Target prepared for a source action; taken by the action that runs on it. */
    private var prepared: FieldFocusAccessibilityService.Target? = null
    private var pillShown by mutableStateOf(false)
    private val bottom = window(x = -1, content = {
        CompanionPill(
            tool = runtime.state.collectAsState().value.tool,
            prompts = prompts,
            onResize = ::applyFan,
            overDrop = overDrop,
            collapsed = collapsed,
            shown = pillShown,
            pastes = runtime.pastes(),
            commands = commands,
        )
    })
    private val stack = window(x = -1, content = {
        ClipboardShelf(
            shown = runtime.state.collectAsState().value.phase == CompanionPhase.STACK,
            captures = captures.sessions.collectAsState().value,
            reading = runtime.reading.collectAsState().value,
            onPeer = ::openPeer,
            side = side,
            onDpad = { sendDpad(it) },
            scrollToEnd = true,
        )
    })
    private val drop = window(-1, -1, false, content = {
        DropTarget(runtime.state.collectAsState().value.phase == CompanionPhase.DROP, overDrop)
    })
    private val notice = window(x = -1, content = {
        val current = runtime.bubbleNotice.collectAsState().value
        if (current != null) HaltNotice(current)
    })

    /**
     * Stays -1 until init loads the saved value from OverlayPrefs.
     */
    private var y = -1

    /**
     * For example, a width change from 300 to 360 while the pill is expanded triggers placeBottom.
     * A change in height alone, or any change while collapsed, does not.
     */
    private val bottomLayout = View.OnLayoutChangeListener { v, l, _, r, _, ol, _, oldRight, _ ->
        // Re-place the pill when its full-width layout changes size.
        if (!collapsed && (r - l) == v.width && (r - l) != (oldRight - ol)) placeBottom()
    }

    init {
        bottom.view.addOnLayoutChangeListener(bottomLayout)
        // A saved x of 0 puts the bubble on the left. Any other value puts it on the right.
        side = if (OverlayPrefs.x(context) == 0) BubbleSide.LEFT else BubbleSide.RIGHT
        y = OverlayPrefs.y(context)

        bubble.view.setOnTouchListener(DragListener())
        bubble.setAccessibility(
            context.getString(R.string.companion_title),
            { commands.dictate() },
            { close() },
        )
        val back = java.lang.Runnable { close() }
        // Menus and fan watch touches outside their windows so a tap elsewhere can close them.
        for (menuWindow in listOf(menus, fanWindow)) {
            menuWindow.params.flags = menuWindow.params.flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
            // A press inside starts a delayed close. An up or pointer-up before the double-tap
            // timeout cancels it, so only a press held past that timeout closes. Returning false
            // lets the touch still reach the Compose content.
            menuWindow.view.setOnTouchListener { _, e ->
                when (e.actionMasked) {
                    MotionEvent.ACTION_DOWN -> main.postDelayed(back, ViewConfiguration.getDoubleTapTimeout().toLong())
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP -> main.removeCallbacks(back)
                }
                // performClick is called so accessibility sees a click for each touch handled
                // here.
                menuWindow.view.performClick()
                false
            }
        }

        scope.launch { runtime.state.collect { onState(it) } }
        scope.launch { runtime.reading.collect { onReading(it) } }
        scope.launch { runtime.bubbleNotice.collect { onNotice(it) } }

        scope.launch { captures.sessions.collect { onSessions(it) } }
        scope.launch { OverlayDictationService.alert.collect { onAlert(it) } }

        scope.launch {
            // drop(1) skips the first emission, so a value already there when collection starts
            // does not reset the position. Only later resets move the bubble back to the right
            // with y -1.
            OverlayPrefs.positionReset.drop(1).collect {
                onSide(BubbleSide.RIGHT)
                onY(-1)
                // The pill is re-placed only while the overlay is visible.
                if (owner.visible) placeBottom()
            }
        }

        // Reacts to any change in the bubble's UI state.
        scope.launch {
            // snapshotFlow emits only when this list differs from the last one. prompts.size means
            // a prompt edit that keeps the count triggers no refresh.
            snapshotFlow { listOf(menu, fan, panel, problemsHidden, dragging, overDrop, side, prompts.size) }
                .collect { refreshSurface() }
        }
    }

    /**
     * Clears both drag flags together, so the drop highlight never outlives the drag.
     */
    private val dragTimeout = Runnable {
        dragging = false
        overDrop = false
    }

    private val commands = object : BubbleCommands {
        override fun dictate() = runtime.begin(CompanionTool.DICTATE)
        // Pasting actions show the source panel first.
        override fun tool(tool: CompanionTool) {
            // While the runtime pastes, the chosen tool is remembered and the source panel opens
            // instead of starting the tool.
            if (runtime.pastes()) {
                sourceTool = tool
                panel = BubblePanel.SOURCE
                return
            }
            when (tool) {
                // CORRECT and TRANSLATE open the result panel before beginning, so the panel is up
                // when output arrives.
                CompanionTool.CORRECT -> {
                    panel = BubblePanel.RESULT
                    runtime.begin(CompanionTool.CORRECT)
                }
                CompanionTool.TRANSLATE -> {
                    panel = BubblePanel.RESULT
                    runtime.begin(CompanionTool.TRANSLATE, translateTarget())
                }
                CompanionTool.READ -> {
                    // Read the focused window's text when it has any; otherwise open the read panel.
                    val capture = FieldFocusAccessibilityService.instance?.captureTarget()
                    // A capture that is already closed counts as no source.
                    val sourceDetected = capture?.takeIf { !it.closed }
                    // The capture is used only when its snapshot has non-blank text. Otherwise it
                    // is closed here and the read panel opens.
                    if (sourceDetected != null && sourceDetected.snapshot.source().isNotBlank()) {
                        runtime.begin(CompanionTool.READ, target = sourceDetected)
                    } else { capture?.close(); panel = BubblePanel.READ }
                }
                else -> runtime.begin(tool)
            }
        }
        override fun ask() {
            // When not pasting, prepare must succeed before the ask panel opens. If it fails,
            // nothing changes.
            if (!runtime.pastes() && !prepare()) return
            panel = BubblePanel.ASK
        }
        override fun pasteLast() = runtime.pasteLast()
        override fun sendClip() { panel = BubblePanel.SEND }
        override fun applyPrompt() {
            // Does nothing when no prompt text is saved.
            val saved = OverlayPrefs.bubble(context).value.promptText ?: return
            if (runtime.pastes()) {
                sourceTool = CompanionTool.PROMPT
                panel = BubblePanel.SOURCE
                return
            }
            if (!prepare()) return
            val target = prepared
            // The prepared target is cleared once taken, so a later action cannot reuse it.
            prepared = null
            panel = BubblePanel.RESULT
            runtime.begin(CompanionTool.PROMPT, prompt = saved, target = target)
        }
        override fun editPrompts() = runtime.openPromptSettings()
        override fun more() {
            // Tapping more again while the actions page is showing closes the fan.
            fan = if (fan == FanPage.ACTIONS) null else FanPage.ACTIONS
            // Refresh the clipboard when the actions page opens.
            if (fan != null) ClipboardSync.pull(context)
        }
        override fun page(page: FanPage) {
            fan = page
            // The source is prepared in a coroutine, so switching pages does not wait for it.
            if (page == FanPage.PROMPT) scope.launch { ClipboardSync.prepareGenericSource(context) }
        }
    }

    companion object {
        /**
         * Readable from anywhere but set only from inside this class.
         */
        var onScreen = false
            private set
    }
}
