/*
 * Holds the state behind a floating companion bubble drawn as system overlay windows: seven
 * OverlayWindow instances share one WindowManager and one OverlayOwner, and Compose state fields
 * such as menu, fan, panel and dragging drive what they draw. Work that must touch views runs on
 * the main thread, either through the coroutine scope or through the main-looper Handler. The
 * static onScreen flag lets other code read whether a bubble is up, while only this class can
 * change it.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.audio.ChunkedDictationRecorder
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.DirectDictation
import com.alrerix.android.capture.LiveDictation
import com.alrerix.android.permissions.PermissionGuideActivity
import com.alrerix.android.system.SystemEntry
import com.alrerix.android.ui.AppSettings
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.Motion
import com.alrerix.android.ui.WaNotice
import com.alrerix.android.ui.et
import com.alrerix.android.ui.noticeDuration
import com.alrerix.android.ui.rememberVoiceLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.launch
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * The floating companion bubble and the overlay windows around it: the menus,
 * the fan, the bottom pill, the clipboard stack, the drop target and the notice.
 */
class CompanionBubble(
    internal val context: Context,
    private val runtime: CompanionRuntime,
    private val captures: CaptureStore,
) {

    /**
     * The cast assumes the system service lookup returns a WindowManager; every overlay window
     * below adds its views through this one instance.
     */
    private val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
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

    /**
     * These are Compose state so the window content recomposes and the snapshotFlow in init sees
     * each change.
     */
    private var menu by mutableStateOf(false)
    private var panel by mutableStateOf<BubblePanel?>(null)
    private var sourceTool by mutableStateOf(CompanionTool.CORRECT)
    private var collapsed by mutableStateOf(false)
    internal var problemsHidden by mutableStateOf(false)
    private var fan by mutableStateOf<FanPage?>(null)
    private var dragging by mutableStateOf(false)
    private var overDrop by mutableStateOf(false)
    internal var side by mutableStateOf(BubbleSide.RIGHT)
    internal var prompts by mutableStateOf<List<Pair<String, String>>>(emptyList())
    var visible = false
        private set
    // Taps within 400 ms after this timestamp are ignored by tap().
    private var closedAt = 0L
    /**
     * Package where the bubble was hidden; render clears it as soon as the focused package
     * differs.
     */
    private var hiddenIn: String? = null
    /**
     * Fan card bounds in fan-window coordinates; while null, fan-window taps are not tested
     * against them.
     */
    private var fanCard: Rect? = null
    private var lastInside = 0L
    // Dictation flag from the previous sync(), used to catch the moment dictation stops.
    private var wasDictating = false
    private var pillHoldUntil = 0L

    // Largest fan height seen since the menus last closed, so the fan window does not shrink when
    // switching pages; closeMenus() resets it.
    private var fanTallest = 0
    /**
     * Holds the running glide animation; it is reset to null whether the animation finishes or is
     * cancelled.
     */
    private var glide: Job? = null

    /**
     * restTop is the resting y and restWidth the window width used to compute the edge target,
     * both read after sync() runs; with area width 1080, restWidth 120 and side RIGHT the target x
     * is 960.
     */
    private var restTop = 0
    private var restWidth = 0

    /** Screen area captured at drag start, reused for the whole drag. */
    private var dragArea: ScreenArea? = null

    private var fanMax by mutableIntStateOf(420)
    private var fanAbove by mutableStateOf(true)
    /**
     * Last height reported by each page, so only real changes trigger a resize.
     */
    private val fanNeed = mutableMapOf<FanPage, Int>()
    /** Target prepared for a source action; taken by the action that runs on it. */
    private var prepared: FieldFocusAccessibilityService.Target? = null
    private var pillShown by mutableStateOf(false)

    /**
     * Stays -1 until init loads the saved value from OverlayPrefs. A negative value makes sync()
     * fall back to the computed resting spot above the floor.
     */
    internal var y = -1
    /**
     * Only the bubble window is created with z set; if its window is replaced, the whole companion
     * hides, wrapped in safely.
     */
    private val bubble = window(z = true, onReplaced = { safely { hide() } }) { Figure() }
    private val menus = window { QuickRow() }
    private val fanWindow = window { Fan() }
    private val bottom = window { BottomPanel() }
    private val stack = window { Stack() }
    /**
     * drop and notice are created untouchable, so they only display content and never receive
     * touches.
     */
    private val drop = window(touchable = false) { Drop() }
    private val notice = window(touchable = false) { Notice() }
    /**
     * Only a change in height (bottom minus top) triggers sync, so a shift that keeps the same
     * height does not.
     */
    private val bottomLayout = View.OnLayoutChangeListener { _, _, top, _, bottomEdge, _, oldTop, _, oldBottom ->
        if (bottomEdge - top != oldBottom - oldTop) sync()
    }

    // endDrag() removes this callback first, so a posted timeout cannot run twice.
    private val dragTimeout = Runnable(::endDrag)
    init {
        bottom.view.addOnLayoutChangeListener(bottomLayout)
        // Closes the menus unless a touch landed inside one of the windows shortly before.
        val leaveCheck = Runnable {
            // Example: an outside event at t=0 runs this check at t=90; a touch down inside at
            // t=-50 gives 140 ms, which is not over 200, so the menus stay open.
            if (System.currentTimeMillis() - lastInside > 200L) {
                closeMenus(); closedAt = System.currentTimeMillis()
            }
        }
        listOf(menus, fanWindow, bottom, stack).forEach { window ->
            window.view.setOnTouchListener { _, event ->
                val card = fanCard
                // A tap beside the fan card inside the fan window closes the menus.
                if (window == fanWindow && event.actionMasked == MotionEvent.ACTION_DOWN && card != null &&
                    !card.contains(event.x.toInt(), event.y.toInt())
                ) {
                    closeMenus()
                    closedAt = System.currentTimeMillis()
                    return@setOnTouchListener true
                }
                if (event.actionMasked == MotionEvent.ACTION_OUTSIDE) {
                    // Removing before posting means a burst of outside events yields one check, 90
                    // ms after the last one.
                    main.removeCallbacks(leaveCheck)
                    main.postDelayed(leaveCheck, 90L)
                } else if (event.actionMasked == MotionEvent.ACTION_DOWN) {
                    lastInside = System.currentTimeMillis()
                }
                // Returning false leaves the event to the window's own content.
                false
            }
        }
    }
    init {
        // A saved x of 0 puts the bubble on the left. Any other value puts it on the right.
        side = if (OverlayPrefs.x(context) == 0) BubbleSide.LEFT else BubbleSide.RIGHT
        y = OverlayPrefs.y(context)

        bubble.view.setOnTouchListener(DragListener())
        bubble.setAccessibility(
            context.getString(R.string.companion_title),
            TapReference(this),
            LongPressReference(this),
        )
        // Menus and fan watch touches outside their windows so a tap elsewhere can close them.
        for (menuWindow in listOf(menus, fanWindow)) {
            menuWindow.params.flags = menuWindow.params.flags or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        }

        scope.launch { runtime.state.collect(StateSyncCollector(this@CompanionBubble)) }
        scope.launch { runtime.reading.collect(ReadingStateSyncCollector(this@CompanionBubble)) }
        scope.launch { runtime.bubbleNotice.collect(NoticePlacementCollector(this@CompanionBubble)) }

        scope.launch { captures.sessions.collect(CaptureSessionSyncCollector(this@CompanionBubble)) }
        scope.launch { OverlayDictationService.alert.collect(AlertSyncCollector(this@CompanionBubble)) }

        scope.launch {
            // drop(1) skips the first emission, so a value already there when collection starts
            // does not reset the position. Only later resets move the bubble back to the right
            // with y -1.
            OverlayPrefs.positionReset.drop(1).collect(SideResetCollector(this@CompanionBubble))
        }

        // Reacts to any change in the bubble's UI state.
        scope.launch {
            // snapshotFlow emits only when this list differs from the last one. prompts.size means
            // a prompt edit that keeps the count triggers no refresh.
            snapshotFlow { listOf(menu, fan, panel, problemsHidden, dragging, overDrop, side, prompts.size) }
                .collect { sync() }
        }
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
            if (page == FanPage.PROMPT) scope.launch { loadAccountPrompts() }
        }
    }


    /**
     * True only while visible and either a panel is set or reading is in progress.
     */
    val open: Boolean
        get() = visible && (panel != null || runtime.reading.value != null)

    fun render(state: CompanionState) {
        if (!Settings.canDrawOverlays(context)) { hide(); return }
        // let runs even when there is no service instance; then it is null, which differs from any
        // stored package, so the hide is cleared.
        FieldFocusAccessibilityService.instance?.focusedPackage.let {
            if (hiddenIn != null && it != hiddenIn) hiddenIn = null
        }
        // While hidden in this package, the bubble stays hidden unless the runtime is busy.
        if (hiddenIn != null && !runtime.busy()) { hide(); return }
        visible = true
        Companion.onScreen = true
        sync()
    }

    fun hide() {
        // LiveDictation is told only on the transition from visible to hidden.
        if (visible) LiveDictation.visible(context, false)
        visible = false
        Companion.onScreen = false
        closeMenus()
        endDrag()
        listOf(bubble, menus, fanWindow, bottom, stack, drop).forEach(OverlayWindow::hide)
        dismissPrepared()
        // A RESULT panel survives hide, so it can reappear on the next render.
        if (panel != BubblePanel.RESULT) panel = null
    }

    fun destroy() {
        hide(); notice.hide()
        bottom.view.removeOnLayoutChangeListener(bottomLayout)
        main.removeCallbacksAndMessages(null); scope.cancel(); owner.destroy()
    }

    /**
     * Example: with density 2.75, 48 becomes 132 pixels after truncation.
     */
    private fun dp(value: Int) = (value * context.resources.displayMetrics.density).toInt()
    private fun figureSize() = dp(
        OverlayPrefs.bubble(context).value.let { BubbleFigureSize.window(it.variant, it.size) }
    )

    private fun dictation(state: CompanionState) = state.processes.firstOrNull {
        it.stage == CompanionStage.LISTENING && OverlayDictationService.holds(it.id)
    }

    /**
     * Panels are checked first, in this order; without one, an active reading or a processing READ
     * task selects "reader".
     */
    private fun bottomContent(state: CompanionState): String? = when {
        panel == BubblePanel.ASK -> "ask"
        panel == BubblePanel.READ -> "read"
        panel == BubblePanel.SOURCE -> "source"
        panel == BubblePanel.SEND -> "send"
        // A RESULT panel shows only when the current process uses one of the four listed tools;
        // otherwise the reader checks decide.
        panel == BubblePanel.RESULT && resultProcess(state) != null -> "result"
        runtime.reading.value != null -> "reader"
        state.processes.any { it.tool == CompanionTool.READ && it.stage == CompanionStage.PROCESSING } -> "reader"
        else -> null
    }

    private fun resultProcess(state: CompanionState): CompanionProcess? {
        val current = state.current ?: return null
        return current.takeIf {
            it.tool in setOf(CompanionTool.TRANSLATE, CompanionTool.CORRECT, CompanionTool.ASK, CompanionTool.PROMPT)
        }
    }

    private fun problems(state: CompanionState) = BubbleProblems.cards(
        state.processes,
        captures.sessions.value,
        OverlayDictationService.alert.value,
        ProblemHoldsCheck(OverlayDictationService),
    )

    /**
     * Every overlay shares the context, manager and owner, and errors are reported through
     * runtime.notice with companion_error.
     */
    private fun window(
        width: Int = WindowManager.LayoutParams.WRAP_CONTENT,
        height: Int = WindowManager.LayoutParams.WRAP_CONTENT,
        touchable: Boolean = true,
        z: Boolean = false,
        onReplaced: () -> Unit = {},
        content: @Composable () -> Unit,
    ) = OverlayWindow(context, manager, owner, width, height, touchable, z, onReplaced, { runtime.notice(R.string.companion_error, it) }, content)

    // Recomputes geometry for every overlay window and attaches or detaches each one. It returns
    // early while hidden, and many state changes call it again.
    internal fun sync() {
        if (!visible) return
        val area = screenArea(manager, context)
        val value = runtime.state.value
        val figureSize = figureSize()
        val instance = FieldFocusAccessibilityService.instance
        val imeTop = instance?.imeTop()
        // With a keyboard whose top is at 1600 in a 2400 px area, the offset is 800 + 10dp;
        // without one it is the bottom inset + 10dp.
        val bottomOffset = (if (imeTop != null && imeTop < area.height) area.height - imeTop
            else area.bottom) + dp(10)
        // Lowest y the bubble may reach: the keyboard top, or the screen height minus the bottom
        // inset.
        val floor = if (imeTop != null && imeTop < area.height) imeTop else area.height - area.bottom
        // For example, floor 2300 with dp(8) = 24 and a 168 px figure gives a resting y of 2108.
        val restingY = floor - dp(8) - figureSize
        val fontScale = context.resources.configuration.fontScale
        val columns = BubblePlacement.columns(widthDp(), fontScale)
        val range = instance?.fieldBounds()
        val spot = BubblePlacement.place(if (y >= 0) y else restingY, figureSize, dp(BubblePlacement.ROW_DP), null, dp(8),
            area.top, floor, range)
        val edgeGravity = (if (side == BubbleSide.RIGHT) Gravity.END else Gravity.START) or Gravity.TOP
        val dictating = dictation(value) != null
        val now = System.currentTimeMillis()
        // Keep the pill shown briefly after dictation ends, then re-sync.
        if (wasDictating && !dictating) {
            pillHoldUntil = now + 360L
            // The re-sync lands 20 ms after the hold expires, so that pass hides the pill.
            main.postDelayed({ sync() }, 380L)
        }
        wasDictating = dictating
        val pill = dictating || now < pillHoldUntil
        val session = captures.sessions.value.firstOrNull { it.id == dictation(value)?.captureId }
        val paused = session?.state == CaptureState.PAUSED
        val pillSize = dp(BubbleFigureSize.PILL_HEIGHT_DP)
        // Raises the window so a taller pill stays centred on the figure; a 168 px pill over a 120
        // px figure lifts by 24.
        val lift = if (pill) (pillSize - figureSize).coerceAtLeast(0) / 2 else 0
        bubble.fast = dragging || glide?.isActive == true || pill
        restTop = spot.bubbleTop - lift
        restWidth = if (pill) {
            dp(BubbleFigureSize.pillWindowDp(fontScale, paused)).coerceAtMost(area.width)
        } else {
            figureSize
        }
        val attached = bubble.attached
        // During a drag or glide the window is positioned elsewhere, so sync() must not snap it
        // back to its resting spot.
        if (!dragging && glide?.isActive != true) {
            bubble.show {
                this.gravity = edgeGravity
                x = 0
                width = restWidth
                height = if (pill) max(pillSize, figureSize) else figureSize
                this.y = restTop
                // A lingering pill after dictation lets touches pass through.
                flags = if (pill && !dictating) flags or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                else flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE.inv()
            }
        }
        pillShown = dictating
        // Runs only on the pass where the bubble window first becomes attached.
        if (!attached && bubble.attached && BubbleConnection.onAppear(AutoWrite.connected)) {
            DirectDictation.warm(context)
            LiveDictation.visible(context, true)
        }
        if (menu && !dragging) {
            menus.show {
                this.gravity = edgeGravity
                x = figureSize
                this.y = spot.rowTop - dp(10)
            }
        } else {
            menus.hide()
        }
        val fanPage = fan
        if (menu && fanPage != null && !dragging) {
            // A measured height wins; otherwise the estimate for this page, column count and list
            // sizes is used.
            val need = fanNeed[fanPage]
                ?: dp(BubblePlacement.fanHeightDp(fanPage, columns, prompts.size, BUBBLE_LANGUAGES.size))
            fanTallest = max(fanTallest, need)
            // At density 3 on a 2400 px screen, the cap is min(1200, 1260) = 1200 px.
            val cap = min(area.height / 2, dp(BubblePlacement.FAN_MAX_DP))
            val fanSpot = BubblePlacement.fan(spot.rowTop, dp(BubblePlacement.ROW_DP), fanTallest, dp(8), area.top, floor,
                range, cap)
            // Stored in dp, converted back from the pixel height.
            fanMax = (fanSpot.height / context.resources.displayMetrics.density).toInt()
            fanAbove = fanSpot.above
            fanWindow.show {
                this.gravity = (if (side == BubbleSide.RIGHT) Gravity.END else Gravity.START) or Gravity.TOP
                x = 0
                // The fan is 372dp, or the screen width minus 16dp if that is smaller, plus 20dp
                // padding; on a 360dp screen that gives 364dp.
                width = dp(min(BubblePlacement.FAN_WIDTH_DP, widthDp() - 16) + 20).coerceAtMost(area.width)
                height = fanSpot.height + dp(20)
                this.y = fanSpot.top - dp(10)
            }
        } else {
            fanWindow.hide()
        }
        val content = bottomContent(value)
        if (content != null && !dragging) {
            // These panels take text input, so the window is shown with focus.
            val focus = content == "ask" || content == "read" || content == "source" || content == "send"
            bottom.show(focus) {
                this.gravity = Gravity.START or Gravity.BOTTOM
                x = 0
                width = WindowManager.LayoutParams.MATCH_PARENT
                // The reader panel ignores the keyboard and sits 120dp above the bottom inset.
                this.y = if (content == "reader") area.bottom + dp(120) else bottomOffset
            }
        } else {
            bottom.hide()
        }
        // The problem stack yields to an open fan and stays hidden after a tap has dismissed it.
        if (fan == null && !problemsHidden && problems(value).isNotEmpty() && !dragging) {
            stack.show {
                this.gravity = Gravity.START or Gravity.TOP
                x = 0
                this.y = area.top + dp(46)
            }
        } else {
            stack.hide()
        }
        if (dragging) {
            drop.show()
        } else {
            drop.hide()
        }
        placeNotice()
    }

    // Shows the notice above the keyboard or bottom inset, stacked over the bottom panel; it is
    // hidden during drags or when there is no notice.
    internal fun placeNotice() {
        if (runtime.bubbleNotice.value != null && !dragging) {
            val area = screenArea(manager, context)
            val imeTop = FieldFocusAccessibilityService.instance?.imeTop()
            val offset = (if (imeTop != null && imeTop < area.height) area.height - imeTop
                else area.bottom) + dp(10)
            notice.show {
                this.gravity = Gravity.START or Gravity.BOTTOM
                x = 0
                // Sit above the bottom panel while it is attached.
                this.y = offset + if (bottom.attached) bottom.view.height else 0
            }
            return
        }
        notice.hide()
    }

    // Checks run in priority order: dismiss problems, debounce, stop dictation, open actions for a
    // selection, otherwise start dictating. Any exception becomes a notice.
    internal fun tap() {
        try {
            if (problems(runtime.state.value).isNotEmpty() && !problemsHidden) {
                problemsHidden = true
                return
            }
            if (System.currentTimeMillis() - closedAt < 400L) return
            closeMenus()
            val instance = FieldFocusAccessibilityService.instance
            if (dictation(runtime.state.value) != null) {
                OverlayDictationService.finish(context, true)
                return
            }
            // When text is selected outside an editable field, a tap opens the action fan instead
            // of dictating.
            if (instance != null && instance.hasSelection &&
                !FieldFocusAccessibilityService.editableFocused) {
                longPress()
                return
            }
            if (!BubbleConnection.onAppear(AutoWrite.connected)) {
                DirectDictation.warm(context)
                LiveDictation.visible(context, true)
                LiveDictation.visible(context, false)
            }
            commands.dictate()
        } catch (e: Exception) {
            runtime.notice(com.alrerix.android.R.string.companion_error, e)
        }
    }

    internal fun longPress() {
        menu = true
        fan = FanPage.ACTIONS
    }

    // Clearing fanTallest lets the next fan size itself from scratch.
    private fun closeMenus() {
        menu = false
        fan = null
        fanTallest = 0
        fanCard = null
    }

    // The guard makes repeat calls harmless once the drag state is already cleared.
    private fun endDrag() {
        main.removeCallbacks(dragTimeout)
        if (!dragging && !overDrop) return
        dragging = false
        overDrop = false
        dragArea = null
        glide?.cancel()
        glide = null
        sync()
    }

    // Center of the drop target near the bottom of the screen.
    private fun dropCenter(area: ScreenArea): Pair<Float, Float> {
        // For 1080×2400 px, bottom inset 48 and density 3, the centre is (540, 2070).
        return Pair(area.width / 2f, (area.height - area.bottom - dp(60) - dp(34)).toFloat())
    }

    private fun moveTo(rawX: Float, rawY: Float) {
        // The area is captured on the first move and reused so that inset changes mid-drag do not
        // shift the drop target.
        val area = dragArea ?: screenArea(manager, context).also { dragArea = it }
        val half = figureSize() / 2
        val (cx, cy) = dropCenter(area)
        // The bubble counts as over the drop target within a 90dp radius of its centre.
        overDrop = hypot(rawX - cx, rawY - cy) < dp(90)
        bubble.show {
            this.gravity = Gravity.START or Gravity.TOP
            x = (rawX - half).toInt()
            this.y = (rawY - half).toInt()
        }
    }

    // Clears the drag state, then either hides the bubble (if dropped on the target) or docks it
    // to the nearer edge at the release height.
    private fun release(rawX: Float, rawY: Float) {
        // Falls back to a fresh area when no move was recorded.
        val area = dragArea ?: screenArea(manager, context)
        dragArea = null
        val overDropHere = overDrop
        dragging = false
        overDrop = false
        if (overDropHere) {
            val service = FieldFocusAccessibilityService.instance
            if (service == null) {
                // Without the service the bubble cannot tell apps apart: hide everywhere.
                runtime.notice(com.alrerix.android.R.string.companion_hidden_everywhere)
                hide()
                BubbleHost.setHidden(context, true)
                return
            }
            hiddenIn = service.focusedPackage
            runtime.notice(com.alrerix.android.R.string.companion_hidden_here)
            hide()
            return
        }
        // Release in the left half docks left; exactly at or past the middle docks right.
        side = if (rawX < area.width / 2) BubbleSide.LEFT else BubbleSide.RIGHT
        y = (rawY - figureSize() / 2).toInt()
        try {
            // Position is saved as 1 for the right side and 0 for the left; a save failure only
            // shows a notice, and the glide still runs.
            OverlayPrefs.savePosition(context, if (side != BubbleSide.LEFT) 1 else 0, y)
        } catch (e: Exception) {
            runtime.notice(com.alrerix.android.R.string.companion_error, e)
        }
        glideToEdge(area)
    }
    /*
     * Keeps an overlay window parked at a screen edge and draws a companion figure whose look follows
     * several state flows. glideToEdge animates the window from its current position to a resting
     * spot, on the main UI dispatcher, and pushes every frame through bubble.show. Figure collects
     * process, capture, insertion and preference flows, reduces them to one figure state and hands it
     * to BubbleMorph. BubbleMorph shows a clock instead while a held dictation runs and the pill is
     * shown. The glide job, the window's fast flag, and restTop and restWidth are shared between the
     * glide and sync().
     */

    private fun glideToEdge(area: ScreenArea) {
        // The start point is read before any sync() call, so the glide begins where the window
        // sits now.
        val from = Offset(bubble.params.x.toFloat(), bubble.params.y.toFloat())
        // With reduced motion, or with a window that is not attached, there is no animation and
        // sync() alone places the bubble.
        if (AppSettings.reducedMotion(context) || !bubble.attached) {
            sync()
            return
        }
        // Set before the coroutine starts; the finally block restores it from dragging and
        // pillShown.
        bubble.fast = true
        glide = scope.launch(AndroidUiDispatcher.Main) {
            try {
                sync()
                val to = Offset(
                    if (side == BubbleSide.RIGHT) (area.width - restWidth).toFloat() else 0f,
                    restTop.toFloat(),
                )
                val anim = Animatable(from, Offset.VectorConverter)
                // Every animation frame repositions the window with TOP or START gravity, so x and
                // y are absolute offsets from the top-left corner.
                anim.animateTo(to, Motion.landing(Offset.VisibilityThreshold)) {
                    bubble.show {
                        gravity = Gravity.TOP or Gravity.START
                        x = anim.value.x.roundToInt()
                        y = anim.value.y.roundToInt()
                    }
                }
                // Cleared before the final sync(), so that call already sees no glide in progress.
                glide = null
                sync()
            } finally {
                glide = null
                // This also runs on cancellation, so fast never stays set just because of an
                // interrupted glide.
                bubble.fast = dragging || pillShown
            }
        }
    }

    @Composable
    private fun Figure() {
        val processes by runtime.state.collectAsState()
        val reading by runtime.reading.collectAsState()
        val sessions by captures.sessions.collectAsState()
        val inserted = runtime.lastInsertion.collectAsState()
        val lastInsertion by inserted
        val prefs by OverlayPrefs.bubble(context).collectAsState()
        // True when any process is LISTENING; it decides whether the voice meter is sampled.
        val dictation = processes.processes.any { it.stage == CompanionStage.LISTENING }
        // Time base for the figure, re-stamped whenever a new insertion lands and once more when
        // its success has shown long enough.
        val recentInsert = remember { mutableLongStateOf(System.currentTimeMillis()) }
        val recentInsertAt by recentInsert
        LaunchedEffect(lastInsertion) { settleFigure(recentInsert, inserted) }
        val figureState = BubbleProblems.figure(
            processes = processes.processes,
            sessions = sessions,
            reading = reading,
            insertedAt = lastInsertion,
            now = recentInsertAt,
            support = processes.support,
            holds = FigureHoldsCheck(OverlayDictationService),
        )
        // Remembered without a key, so a later change to the reduced-motion setting is only picked
        // up after Figure leaves composition.
        val motion = remember { !AppSettings.reducedMotion(context) }
        // An idle figure animates only if the preference asks for it; any other figure state
        // animates whenever motion is allowed.
        val animate = motion && (figureState != FigureState.IDLE || prefs.animate)
        val voiceRms = rememberVoiceLevel(dictation, ChunkedDictationRecorder.meter)
        // The lambda is kept per voiceRms holder, so BubbleFigure reads the level lazily instead
        // of recomposing on every sample.
        val voiceLevel = remember(voiceRms) { { voiceRms.value } }
        // Picks the first LISTENING process that OverlayDictationService holds; this drives both
        // the clock morph and the content description.
        val dictating = processes.processes.firstOrNull {
            it.stage == CompanionStage.LISTENING && OverlayDictationService.holds(it.id)
        }
        val title =
            context.getString(R.string.companion_title) + ". " + figureLabel(figureState)
        // While a held dictation runs, the bubble gives up its content description.
        val inert = dictating != null
        LaunchedEffect(title, inert) {
            with(bubble.view) {
                contentDescription = if (inert) null else title
            }
        }
        val elapsed by OverlayDictationService.elapsed.collectAsState()
        // Re-stamp the clock base when the elapsed reading or the dictation's presence changes.
        var sessionStart by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(elapsed, dictating != null) {
            sessionStart = System.currentTimeMillis()
        }
        // If no capture session matches the dictation's captureId, session is null and paused is
        // false.
        val session = sessions.firstOrNull { it.id == dictating?.captureId }
        val paused = session?.state == CaptureState.PAUSED
        val morph = pillShown && dictating != null
        BubbleMorph(
            listening = morph,
            side = side,
            reduced = !motion,
            windowDp = BubbleFigureSize.window(prefs.variant, prefs.size),
            pill = { clockContent(paused, sessionStart, elapsed) },
            figure = {
                BubbleFigure(
                    variant = prefs.variant,
                    state = figureState,
                    scale = prefs.size / 100f,
                    side = side,
                    moving = animate,
                    level = voiceLevel,
                    dragging = dragging,
                )
            },
        )
    }

    /** The pill's clock: the capture time, ticking while the capture is not paused. */
    @Composable
    private fun clockContent(paused: Boolean, since: Long, clock: CaptureClock) {
        val now = remember { mutableLongStateOf(since) }
        val current = rememberUpdatedState(clock)
        LaunchedEffect(since, paused) {
            now.longValue = System.currentTimeMillis()
            while (!paused) {
                delay(250)
                now.longValue = System.currentTimeMillis()
            }
        }
        DictationFigure(paused, current, now)
    }

    /*
     * Renders pieces of the floating companion bubble: a dictation pill whose buttons go through
     * safely to the dictation service or runtime, a label per figure state, and a quick-action row
     * driven by observed bubble prefs.
     */
    /** Dictation pill shown by the figure: elapsed capture time with stop, resume and insert actions. */
    @Composable
    private fun DictationFigure(paused: Boolean, clock: State<CaptureClock>, elapsed: MutableLongState) {
        // The shown time is the clock evaluated at the current elapsed value; stop finishes with
        // false, insert with true, and remember(this) keeps each lambda stable across
        // recompositions.
        DictationPill(
            clock.value.at(elapsed.longValue),
            true,
            paused,
            onStop = remember(this) { { safely { OverlayDictationService.finish(context, false) } } },
            onResume = remember(this) { { safely { runtime.resumeCapture() } } },
            onInsert = remember(this) { { safely { OverlayDictationService.finish(context, true) } } },
        )
    }

    /**
     * The when covers every FigureState, so a new state needs its own string here.
     */
    private fun figureLabel(state: FigureState): String = context.getString(when (state) {
        FigureState.LISTENING -> R.string.companion_listening
        FigureState.PROCESSING -> R.string.companion_processing
        FigureState.PLAYING -> R.string.companion_reading
        FigureState.PAUSED -> R.string.companion_paused
        FigureState.SUCCESS -> R.string.companion_inserted
        FigureState.ERROR -> R.string.companion_problem
        FigureState.BLOCKED -> R.string.companion_unsupported
        FigureState.IDLE -> R.string.companion_idle
    })

    @Composable
    private fun QuickRow() {
        val prefs by OverlayPrefs.bubble(context).collectAsState()
        // Read once while the row stays composed, so a later settings change is not seen until it
        // re-enters composition.
        val reduceMotion = remember { AppSettings.reducedMotion(context) }
        BubbleQuickRow(
            side = side,
            moreOpen = fan != null,
            promptActive = prefs.prompt != null,
            reduced = reduceMotion,
            onAction = { action(it) },
        )
    }
    /*
     * Shows a floating companion bubble with a fan menu drawn in Compose and routes the menu's
     * actions. Fan reads the bubble preferences and the runtime state. It records the fan card's
     * screen bounds in fanCard and collects each page's needed height in fanNeed, which triggers sync
     * on the main thread. Choosing a prompt or an output writes the preferences and returns the fan to
     * the actions page. prepare captures a focused-field target through the accessibility service and
     * releases any earlier one first, and dismissPrepared closes it.
     */

    @Composable
    private fun Fan() {
        val prefs by OverlayPrefs.bubble(context).collectAsState()
        val state by runtime.state.collectAsState()
        val motion = remember { AppSettings.reducedMotion(context) }
        val page = fan ?: return
        val data = state
        // Recomputed only when the runtime state changes; true when the runtime has a last
        // dictation.
        val local = remember(data) { runtime.lastDictation() != null }
        // A fan opening above anchors to the bottom edge so it grows upward, and a right-side
        // bubble anchors to the end; for example, fanAbove with side RIGHT gives BottomEnd.
        val align =
            when {
                fanAbove && side == BubbleSide.RIGHT -> Alignment.BottomEnd
                fanAbove -> Alignment.BottomStart
                side == BubbleSide.RIGHT -> Alignment.TopEnd
                else -> Alignment.TopStart
            }
        Box(Modifier.fillMaxSize(), contentAlignment = align) {
            // Remember where the fan card sits on screen.
            val onMeasured: (LayoutCoordinates) -> Unit = { c ->
                val b = c.boundsInRoot()
                fanCard = Rect(b.left.toInt(), b.top.toInt(), b.right.toInt(), b.bottom.toInt())
            }
            Box(Modifier.onGloballyPositioned(onMeasured), contentAlignment = Alignment.TopStart) {
                BubbleFan(
                    FanModel(
                        page,
                        prefs.prompt,
                        prompts.map { it.first },
                        prefs.output,
                        BUBBLE_LANGUAGES,
                        local,
                    ),
                    side, motion, fanMax, ::action,
                    { id ->
                        safely {
                            OverlayPrefs.updateBubble(context) {
                                // Stores the text of the first prompt whose name equals id, or
                                // null when none matches.
                                it.copy(prompt = id, promptText = prompts.firstOrNull { p -> p.first == id }?.second)
                            }
                        }
                        fan = FanPage.ACTIONS
                    },
                    { out ->
                        safely {
                            OverlayPrefs.updateBubble(context) { it.copy(output = out) }
                        }
                        fan = FanPage.ACTIONS
                    },
                    widthDp(), fanAbove,
                    // A page reports the height it needs; resize the window when it changes.
                    { measured, needed ->
                        if (fanNeed[measured] != needed) {
                            fanNeed[measured] = needed
                            main.post { sync() }
                        }
                    },
                )
            }
        }
    }

    /**
     * Screen width in dp, truncated; for example, 1080 px at density 2.75 gives 392.
     */
    private fun widthDp(): Int =
        (screenArea(manager, context).width / context.resources.displayMetrics.density).toInt()

    private fun action(id: String) {
        // Menus close only when the router reports that it handled the id.
        safely { if (BubbleActionRouter.route(id, commands)) closeMenus() }
    }

    /**
     * The earlier target is closed even if this capture fails; a notice is shown and false is
     * returned when nothing is captured.
     */
    private fun prepare(): Boolean {
        dismissPrepared()
        prepared = FieldFocusAccessibilityService.instance?.captureTarget()
        if (prepared == null) runtime.notice(R.string.companion_no_text)
        return prepared != null
    }

    private fun translateTarget(): String =
        OverlayPrefs.bubble(context).value.translateTo ?: defaultTranslationTarget()

    internal suspend fun accountPrompts(): List<Pair<String, String>>? =
        try {
            CompanionPromptsLoad(context).load().map { it.second to it.third }.filter { it.second.isNotBlank() }
        } catch (raw: Exception) {
            // Any failure shows a notice and yields null, which callers can tell apart from an
            // empty prompt list.
            runtime.notice(R.string.companion_error, raw)
            null
        }

    private fun dismissPrepared() {
        prepared?.close()
        prepared = null
    }
    /*
     * Taps and long presses on the bubble choose which panel is open, and the bottom area shows that
     * panel or, when none applies, the reader pill.
     */

    /**
     * Catches Exception, not Throwable, and reports it through runtime.notice with the generic
     * companion error string instead of letting it crash the service.
     */
    internal fun safely(action: () -> Unit) {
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
                    onRead = { text -> panel = null; runtime.beginSource(CompanionTool.READ, text) },
                    onOpenApp = { panel = null; safely { context.startActivity(SystemEntry.intent(context, "read")) } },
                    onClose = { panel = null }
                )
            else if (panel == BubblePanel.RESULT && resultProcess(state) != null) {
                val process = requireNotNull(resultProcess(state))
                val model = resultModel(process)
                ResultPanel(model, collapsed, BUBBLE_LANGUAGES) { resultAction(process, it) }
            } else
                Box(Modifier.padding(start = 6.dp, end = 60.dp), contentAlignment = Alignment.TopStart) {
                    ReaderPill(playing, ToggleReadingAction(runtime), NextSpeedAction(runtime), StopReadingAction(runtime))
                }
        }
    }
    /*
     * Drives the floating companion bubble: it starts tools on captured text through the runtime,
     * turns a running process into the result panel's model and routes the panel's string actions back
     * to the runtime. A stack of problem cards is rebuilt from three observed flows (runtime state,
     * capture sessions and the dictation alert), and each card action is dispatched by name to the
     * runtime or the dictation service. The bubble's own notice comes from runtime.bubbleNotice and is
     * cleared only if it has not been replaced. Every action handler runs inside safely.
     */

    /** Runs a tool on the given text; every tool but reading aloud shows the result panel. */
    private fun source(tool: CompanionTool, text: String) {
        safely {
            // The panel is set before the tool starts, so the result panel is already open while
            // the process is still running.
            panel = if (tool == CompanionTool.READ) null else BubblePanel.RESULT
            when (tool) {
                CompanionTool.TRANSLATE -> runtime.beginSource(tool, text, translateTarget())
                CompanionTool.PROMPT -> {
                    // Without a saved prompt there is nothing to run, so the panel closes again.
                    val promptText = OverlayPrefs.bubble(context).value.promptText
                    // Both conditions must hold: a null promptText short-circuits so beginSource
                    // is never called, and a null return from beginSource also counts as not
                    // handled.
                    val handled = promptText != null && runtime.beginSource(tool, text, prompt = promptText) != null
                    if (!handled) panel = null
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
        translator = process.tool == CompanionTool.TRANSLATE || process.tool == CompanionTool.CORRECT,
        mode = if (process.tool != CompanionTool.TRANSLATE) process.mode else null,
        detected = process.detected,
        target = if (process.tool == CompanionTool.TRANSLATE) process.mode
            else translateTarget(),
        result = process.result,
        working = process.stage == CompanionStage.PROCESSING,
        error = process.message.takeIf { process.stage == CompanionStage.ERROR ||
            process.stage == CompanionStage.UNSUPPORTED || process.truncated },
        canReplace = runtime.canInsert(process.id),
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
                OverlayPrefs.updateBubble(context) { it.copy(translateTo = target) }
                runtime.rerun(process.id, CompanionTool.TRANSLATE, target)
            }
            action == "swap" -> runtime.swap(process.id)
            action == "collapse" -> collapsed = !collapsed
            action == "close" -> { panel = null; collapsed = false }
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
        // The card list is recomputed on every recomposition, and the holds check is passed as a
        // function so BubbleProblems can check the live recording state.
        val problems = BubbleProblems.cards(state.processes, cards, alert, CardHoldsCheck(OverlayDictationService))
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
            "save" -> OverlayDictationService.finish(context, transcribe = false)
            "copy" -> { runtime.copy(process.id); runtime.dismiss(process.id) }
            "paste" -> runtime.pasteAgain(process.id)
            "resume" -> runtime.resumeCapture()
            "keep_going" -> OverlayDictationService.keepGoing()
            "note" -> runtime.openAsNote(process.id)
            "finish" -> OverlayDictationService.finish(context, transcribe = true)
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
            error = notice.error,
            onDismiss = { runtime.bubbleNotice.compareAndSet(notice, null) },
            // An error stays until it is dismissed.
            durationMillis = if (notice.error) Long.MAX_VALUE else noticeDuration(false),
            key = notice,
        )
    }

    /*
     * Puts a draggable companion bubble in an overlay window and turns raw touches into drags, taps
     * and long presses. DragListener keeps per-gesture state, arms a long-press timer on the main
     * handler and, once a drag starts, sets the shared dragging flag that a watchdog clears if events
     * stop. A finger landing on a running glide cancels that Job and, if no drag follows, starts a new
     * glide to the edge. Drop draws the scrim and the drop target that a drag shows.
     */
    // ── The view ──

    /**
     * The drop target, over a scrim that darkens toward the bottom of the screen. It sits 30dp above
     * the bottom of the screen area.
     */
    @Composable
    private fun Drop() {
        Box(
            Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Color.Transparent,
                    0.6f to Color.Transparent,
                    1f to BrandInk.drawerScrim.copy(alpha = 0.45f),
                )
            )
        ) {
            val density = LocalDensity.current
            // Converts the screen area's bottom from pixels to dp so it can be added to the 30dp
            // padding: a bottom of 48px at density 2 gives 30 + 24 = 54dp.
            val bottomDp = with(density) { screenArea(manager, context).bottom.toDp() }
            Box(Modifier.align(Alignment.BottomCenter).padding(bottom = 30.dp + bottomDp)) {
                DropTarget(overDrop)
            }
        }
    }

    // ── Gestures ──

    /**
     * Drives the bubble from raw touches: a drag once the finger travels past the touch slop, a long
     * press, or a tap. A touch that lands on a glide in progress stops it; if that touch ends without
     * a drag, the bubble glides to a screen edge again.
     */
    private inner class DragListener : View.OnTouchListener {
        /**
         * Per-gesture state, reset on each ACTION_DOWN except caught, which is recomputed there:
         * down position in raw screen pixels, whether the slop was passed, whether the long press
         * fired, and whether this touch stopped a glide.
         */
        private var downX = 0f
        private var downY = 0f
        private var moved = false
        private var longPressed = false
        private var caught = false
        /**
         * The slop is in pixels, the same unit as the rawX/rawY distances it is compared with.
         */
        private val slop = ViewConfiguration.get(this@CompanionBubble.context).scaledTouchSlop

        /**
         * Fires only if no drag began before the long-press timeout, and its flag later stops both
         * the tap and any drag in the same gesture.
         */
        private val press = Runnable {
            if (moved) return@Runnable
            longPressed = true
            bubble.view.performLongClick()
        }

        override fun onTouch(view: View, event: MotionEvent): Boolean {
            // While dictating, touches pass through unless a drag is already running.
            if (dictation(runtime.state.value) != null && !dragging) return false
            // Drag watchdog: every event of a running drag re-arms the timeout, so it fires only
            // when the events stop arriving.
            if (dragging) {
                // Removing before posting keeps at most one timeout pending.
                main.removeCallbacks(dragTimeout)
                main.postDelayed(dragTimeout, 2_000L)
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Remember whether this touch stopped a running glide.
                    caught = glide?.isActive == true
                    glide?.cancel()
                    // Raw coordinates are screen-relative, so moving the window under the finger
                    // does not change the measured distance.
                    downX = event.rawX; downY = event.rawY
                    moved = false
                    longPressed = false
                    main.postDelayed(press, ViewConfiguration.getLongPressTimeout().toLong())
                }
                MotionEvent.ACTION_MOVE -> {
                    // The drag starts once the straight-line distance exceeds the slop: with a
                    // slop of 8px, a move of 6px by 6px gives about 8.49 and starts it.
                    if (!moved && hypot(event.rawX - downX, event.rawY - downY) > slop && !longPressed) {
                        moved = true
                        main.removeCallbacks(press)
                        dragging = true
                        bubble.fast = true
                        closeMenus()
                    }
                    if (moved) moveTo(event.rawX, event.rawY)
                }
                MotionEvent.ACTION_UP -> {
                    // Both timers are cleared so no long click or watchdog runs after the finger
                    // lifts.
                    main.removeCallbacks(press)
                    main.removeCallbacks(dragTimeout)
                    if (moved) {
                        release(event.rawX, event.rawY)
                    } else {
                        // A long press already produced its long click, so the tap click is
                        // skipped.
                        if (!longPressed) view.performClick()
                        // A glide stopped by this touch is resumed toward the edge.
                        if (caught) glideToEdge(screenArea(manager, context))
                    }
                }
                // Unlike ACTION_UP, a cancel never clicks and never resumes a stopped glide; only
                // a running drag is finished.
                MotionEvent.ACTION_CANCEL -> {
                    main.removeCallbacks(press)
                    main.removeCallbacks(dragTimeout)
                    if (moved) release(event.rawX, event.rawY)
                }
            }
            // Consuming ACTION_DOWN is what makes the later MOVE, UP and CANCEL events of the
            // gesture reach this listener.
            return true
        }
    }


    companion object {
        // Volatile makes writes visible to readers on other threads; the private setter means only
        // this class changes it.
        @Volatile
        var onScreen = false
            private set
    }
}
