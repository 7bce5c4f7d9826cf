/*
 * Keeps the companion bubble's overlay windows in step with the dictation state, screen insets,
 * on-screen keyboard and drag gestures. sync() is the central pass: it reads the runtime state,
 * the keyboard top and the focused field bounds, works out a resting spot, and then shows or hides
 * the bubble, menu row, fan, bottom panel, problem stack, drop target and notice windows. Taps
 * route to dictation, the action fan or dismissing problems. Drags move the bubble freely and flag
 * when it hovers the drop target. On release the bubble either hides or snaps to a side and saves
 * its position, and most paths end in sync() so the windows match the new state.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.view.Gravity
import android.view.WindowManager
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.capture.DirectDictation
import com.alrerix.android.capture.LiveDictation
import kotlinx.coroutines.Job
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min

/** The floating companion bubble: owns its overlay windows and routes taps
 *  and drags on them. */
class CompanionBubble
internal constructor(
    internal val context: Context,
    private val runtime: CompanionRuntime,
    private val captures: CaptureStore,
) {

    // Saved vertical position; a negative value makes sync() fall back to the computed resting
    // spot above the floor.
    internal var y = 0
    private var visible = false
    // Dictation flag from the previous sync(), used to catch the moment dictation stops.
    private var wasDictating = false
    private var pillHoldUntil = 0L
    // Taps within 400 ms after this timestamp are ignored by tap().
    private var closedAt = 0L

    // Largest fan height seen since the menus last closed, so the fan window does not shrink when
    // switching pages; closeMenus() resets it.
    private var fanTallest = 0
    private var fanCard: Rect? = null
    // While this job is active, sync() leaves the bubble window's layout alone.
    private var glide: Job? = null

    // Resting window geometry computed in sync().
    private var restTop = 0
    private var restWidth = 0

    /** Screen area captured at drag start, reused for the whole drag. */
    private var dragArea: ScreenArea? = null
    // Package that had focus when the bubble was dropped on the target to hide it there.
    private var hiddenIn: String? = null

    // Measured heights of each fan page; an unmeasured page falls back to
    // its estimated height.
    private val fanNeed: Map<FanPage, Int>

    private val manager: WindowManager
    private val main: Handler

    private val bubble: OverlayWindow
    private val menus: OverlayWindow
    private val fanWindow: OverlayWindow
    private val bottom: OverlayWindow
    private val stack: OverlayWindow
    private val drop: OverlayWindow
    private val notice: OverlayWindow

    private val commands: CompanionBubbleCommands

    // endDrag() removes this callback first, so a posted timeout cannot run twice.
    private val dragTimeout = Runnable(::endDrag)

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
        val spot = BubblePlacement.place(if (y >= 0) y else restingY, figureSize, dp(64), null, dp(8),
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
        val pillSize = dp(56)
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
            val cap = min(area.height / 2, dp(420))
            val fanSpot = BubblePlacement.fan(spot.rowTop, dp(64), fanTallest, dp(8), area.top, floor,
                range, cap)
            // Stored in dp, converted back from the pixel height.
            fanMax = (fanSpot.height / context.resources.displayMetrics.density).toInt()
            fanAbove = fanSpot.above
            fanWindow.show {
                this.gravity = (if (side == BubbleSide.RIGHT) Gravity.END else Gravity.START) or Gravity.TOP
                x = 0
                // The fan is 372dp, or the screen width minus 16dp if that is smaller, plus 20dp
                // padding; on a 360dp screen that gives 364dp.
                width = dp(min(372, widthDp() - 16) + 20).coerceAtMost(area.width)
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
}
