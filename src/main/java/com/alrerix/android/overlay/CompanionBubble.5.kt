/*
 * Keeps an overlay window parked at a screen edge and draws a companion figure whose look follows
 * several state flows. glideToEdge animates the window from its current position to a resting
 * spot, on the main UI dispatcher, and pushes every frame through bubble.show. Figure collects
 * process, capture, insertion and preference flows, reduces them to one figure state and hands it
 * to BubbleMorph. BubbleMorph shows a clock instead while a held dictation runs and the pill is
 * shown. The glide job, the window's fast flag, and restTop and restWidth are shared between the
 * glide and sync().
 */
package com.alrerix.android.overlay

import android.content.Context
import android.view.Gravity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.VectorConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.alrerix.android.R
import com.alrerix.android.audio.ChunkedDictationRecorder
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.CaptureStore
import com.alrerix.android.ui.AppSettings
import com.alrerix.android.ui.Motion
import com.alrerix.android.ui.rememberVoiceLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Floating companion bubble: an overlay window that glides to the screen edge and draws the
 * companion figure for the current processes, captures and dictation.
 */
class CompanionBubble(
    val context: Context,
    private val runtime: CompanionRuntime,
    private val scope: CoroutineScope,
    private val captures: CaptureStore,
    private val bubble: OverlayWindow,
) {
    /**
     * restTop is the resting y and restWidth the window width used to compute the edge target,
     * both read after sync() runs; with area width 1080, restWidth 120 and side RIGHT the target x
     * is 960.
     */
    private var restTop = 0
    private var restWidth = 0
    /**
     * Holds the running glide animation; it is reset to null whether the animation finishes or is
     * cancelled.
     */
    private var glide: Job? = null
    var y = 0

    companion object {
        /**
         * Volatile so that threads other than the one writing it see the latest value; only this
         * class can set it.
         */
        @Volatile
        var onScreen = false
            private set
    }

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
        val lastInsertion by runtime.lastInsertion.collectAsState()
        val prefs by OverlayPrefs.bubble(context).collectAsState()
        // True when any process is LISTENING; it decides whether the voice meter is sampled.
        val dictation = processes.processes.any { it.stage == CompanionStage.LISTENING }
        // Time base for the figure, re-stamped whenever a new insertion lands.
        var recentInsertAt by remember { mutableLongStateOf(System.currentTimeMillis()) }
        LaunchedEffect(lastInsertion) {
            recentInsertAt = System.currentTimeMillis()
        }
        val figureState = BubbleProblems.figure(
            processes = processes.processes,
            captures = sessions,
            reading = reading,
            lastInsertionAt = lastInsertion,
            now = recentInsertAt,
            support = processes.support,
            dictationFigure = OverlayDictationService.Companion::dictationFigure,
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
            showClock = morph,
            side = side,
            reducedMotion = !motion,
            morphWindow = BubbleFigureSize.window(prefs.variant, prefs.size),
            clockCount = { clockContent(paused, sessionStart, elapsed) },
            figure = {
                BubbleFigure(
                    variant = prefs.variant,
                    figure = figureState,
                    scale = prefs.size / 100f,
                    side = side,
                    animate = animate,
                    voiceLevel = voiceLevel,
                    dragging = dragging,
                )
            },
        )
    }

}
