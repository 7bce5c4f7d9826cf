/*
 * Manages a group of floating overlay windows: the bubble figure, a quick row, a fan, a bottom
 * panel, a stack, a drop target and a notice. They share one window manager and one owner, and
 * each draws from Compose state held in this class. render checks the overlay permission and the
 * per-package hide before marking the bubble visible and calling sync. hide tears down every
 * window except the notice, and destroy also removes the layout listener, pending callbacks, the
 * coroutine scope and the owner. Taps landing outside the menu-like windows close the menus,
 * unless a touch arrived inside one of them within the previous 200 ms.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.LiveDictation
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class CompanionBubble(private val context: Context, private val runtime: CompanionRuntime) {
    private val main = Handler(Looper.getMainLooper())
    private val captures = CaptureStore(context)
    private val owner = OverlayOwner()
    private val manager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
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

    private var menu by mutableStateOf(false)
    private var fan by mutableStateOf<FanPage?>(null)
    private var panel by mutableStateOf<BubblePanel?>(null)
    private var sourceTool by mutableStateOf<CompanionTool?>(null)
    private var collapsed by mutableStateOf(false)
    internal var problemsHidden by mutableStateOf(false)
    private var dragging by mutableStateOf(false)
    private var overDrop by mutableStateOf(false)
    private var side by mutableStateOf(BubbleSide.RIGHT)
    private var visible = false
    private var closedAt = 0L
    /**
     * Package where the bubble was hidden; render clears it as soon as the focused package
     * differs.
     */
    private var hiddenIn: String? = null
    private var prompts by mutableStateOf<List<Pair<String, String>>>(emptyList())
    private var fanMax by mutableIntStateOf(-1)
    private var fanAbove by mutableStateOf(false)
    /**
     * Fan card bounds in fan-window coordinates; while null, fan-window taps are not tested
     * against them.
     */
    private var fanCard: Rect? = null
    private var pillShown by mutableStateOf(false)
    private var lastInside = 0L
    /**
     * Only a change in height (bottom minus top) triggers sync, so a shift that keeps the same
     * height does not.
     */
    private val bottomLayout = View.OnLayoutChangeListener { _, _, top, _, bottomEdge, _, oldTop, _, oldBottom ->
        if (bottomEdge - top != oldBottom - oldTop) sync()
    }

    private val scope = MainScope()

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
        OverlayDictationService::holds,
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

    companion object {
        // Volatile makes writes visible to readers on other threads; the private setter means only
        // this class changes it.
        @Volatile
        var onScreen = false
            private set
    }
}
