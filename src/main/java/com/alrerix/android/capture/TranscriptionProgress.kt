/*
 * Keeps, in process-wide state flows keyed by capture id, each capture's latest progress step and
 * its partial transcript text. report merges each new step through advance, so progress never
 * drops within one part, while partial stores text in its own flow. clear removes both entries
 * when a capture ends. percent combines finished parts and the current step into one figure from 0
 * to 100.
 */
package com.alrerix.android.capture

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/**
 * Live, per-capture story of where a transcript's processing stands, for one running process.
 *
 * Reporters write with the capture's id, so two captures running at once never corrupt one
 * another's story.
 */
object TranscriptionProgress {
    private val state = MutableStateFlow<Map<String, Step>>(emptyMap())

    val live: StateFlow<Map<String, Step>> = state

    /**
     * Text transcribed so far for each capture, while it is still being processed.
     *
     * Kept apart from [live], so observers of one map are not woken by changes to the other.
     */
    private val texts = MutableStateFlow<Map<String, String>>(emptyMap())

    val partial: StateFlow<Map<String, String>> = texts

    fun report(
        captureId: String,
        phase: Phase,
        done: Int = 0,
        total: Int = 0,
        part: String = "",
    ) {
        state.update { states ->
            val previous = states[captureId]
            // Within one part, uploading 20 of 100 after 50 of 100 keeps the earlier step (15
            // beats 6), while a step of a new part replaces it.
            states + (captureId to advance(previous, Step(phase, done, total, part)))
        }
    }

    /** Stores the text transcribed so far for a capture. */
    fun partial(captureId: String, text: String) {
        texts.update { it + (captureId to text) }
    }

    /** Drops a capture's progress and partial text. */
    fun clear(captureId: String) {
        // These are two separate updates, so an observer of both flows can briefly see one entry
        // gone while the other remains.
        state.update { it - captureId }
        texts.update { it - captureId }
    }

    /**
     * Overall progress across all parts of a file: the completed parts plus the current part's
     * percent, averaged over the part count and kept within 0..100.
     */
    fun percent(completed: Int, parts: Int, current: Step?): Int {
        if (parts <= 0) return 0
        val within = current?.percent ?: 0
        // With 2 of 4 parts done and the current step at 45, this gives (200 + 45) / 4 = 61.
        return ((completed * 100 + within) / parts).coerceIn(0, 100)
    }

    /**
     * Within the same part, a step never reports less progress than the one before it; a step
     * of a different part is always taken as it is.
     */
    fun advance(previous: Step?, next: Step): Step {
        if (previous == null) return next
        if (previous.part != next.part) return next
        return if (next.percent >= previous.percent) next else previous
    }

    /** One reported step of a part: its phase and how far that phase has come. */
    data class Step(val phase: Phase, val done: Int, val total: Int, val part: String = "") {
        val percent: Int
            get() {
                // Done is clamped to 0..total and multiplied as a Long so large counts cannot
                // overflow; a total of zero or less gives 0.
                val share = if (total <= 0) 0 else (done.coerceIn(0, total) * 100L / total).toInt()
                // Uploading 50 of 100 gives 15, and processing 50 of 100 gives 30 + 35 = 65, so
                // any processing step outranks any upload step.
                return when (phase) {
                    Phase.PREPARING -> 0
                    // Uploading fills the first 30%.
                    Phase.UPLOADING -> share * UPLOAD_SHARE / 100
                    // Processing fills the rest.
                    Phase.PROCESSING -> UPLOAD_SHARE + (share * (100 - UPLOAD_SHARE) / 100)
                }
            }
    }

    private const val UPLOAD_SHARE = 30

    enum class Phase { PREPARING, UPLOADING, PROCESSING }
}
