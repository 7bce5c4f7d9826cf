/*
 * Puts a draggable companion bubble in an overlay window and turns raw touches into drags, taps
 * and long presses. DragListener keeps per-gesture state, arms a long-press timer on the main
 * handler and, once a drag starts, sets the shared dragging flag that a watchdog clears if events
 * stop. A finger landing on a running glide cancels that Job and, if no drag follows, starts a new
 * glide to the edge. Drop draws the scrim and the drop target that a drag shows.
 */
package com.alrerix.android.overlay

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.BrandInk
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlin.math.hypot

/**
 * The floating companion bubble, shown in an overlay window. It can be dragged anywhere, offers a
 * drop target near the bottom of the screen while it is moved, and turns a tap into a click and a
 * long press into a long click (see [DragListener]).
 */
class CompanionBubble(
    context: Context,
    private val runtime: CompanionRuntime,
    private val scope: CoroutineScope,
) {

    private val context: Context = context
    private val manager = context.getSystemService(WindowManager::class.java)
    /**
     * Runs the long-press and drag-timeout Runnables on the main thread, where touch events also
     * arrive, so the gesture fields are only touched from one thread.
     */
    private val main = Handler(Looper.getMainLooper())

    private val bubble = OverlayWindow.of(OverlaySurface.Companion, Gravity.TOP or Gravity.START, interactive = true)

    /** A live glide toward a screen edge, or null when at rest. Cancelled the instant a new gesture starts. */
    private var glide: Job? = null

    /** A timer that ends the drag if no further touch event arrives. */
    private val dragTimeout = Runnable { dragging = false }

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
                    1f to BrandInk.Scrim.copy(alpha = 0.45f),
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
                        bubble.setFast(true)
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
        /** Whether a bubble is currently on screen. */
        @Volatile
        var onScreen: Boolean = false
            private set
    }
}
