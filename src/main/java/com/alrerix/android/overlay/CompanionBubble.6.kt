/*
 * Renders pieces of the floating companion bubble: a dictation pill whose buttons go through
 * safely to the dictation service or runtime, a label per figure state, and a quick-action row
 * driven by observed bubble prefs.
 */
package com.alrerix.android.overlay

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.alrerix.android.R
import com.alrerix.android.ui.AppSettings

class CompanionBubble private constructor(
    private val context: Context,
    private val runtime: CompanionRuntime,
    private val bubble: OverlayWindow,
) {
    /** Dictation pill shown by the figure: elapsed capture time with stop, resume and insert actions. */
    @Composable
    private fun DictationFigure(active: Boolean, clock: State<CaptureClock>, elapsed: MutableLongState) {
        // The shown time is the clock evaluated at the current elapsed value; stop finishes with
        // false, insert with true, and remember(this) keeps each lambda stable across
        // recompositions.
        DictationPill(
            clock.value.at(elapsed.longValue),
            true,
            active,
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
            expanded = fan != null,
            hasPrompt = prefs.prompt != null,
            reduceMotion = reduceMotion,
            onAction = { action(it) },
        )
    }

    companion object {
        // Whether the companion bubble is currently on screen.
        @Volatile
        var onScreen: Boolean = false
            private set
    }
}
