/*
 * Turns companion processes and capture sessions into the problem cards the bubble lists and the
 * single figure state it draws. allCards gives each undismissed process, newest first, at most one
 * problem kind and puts an alert's card in front; cards trims that list, figure treats any card as
 * an error, and superseded collects the process ids behind it. The holds callback decides whether
 * a listening process paused for a reason other than the user counts as a microphone problem.
 */
package com.alrerix.android.overlay

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureSession
import com.alrerix.android.capture.CaptureState
import com.alrerix.android.capture.PauseReason

/** The problem cards the bubble reports, and the figure it shows. */
object BubbleProblems {
    /** How long the success figure holds after an insertion. */
    const val SUCCESS_MS = 1_600L
    /** Chunks quieter than this count as silence. */
    const val SILENCE_DBFS = -51.0

    /** Whether every chunk with samples stayed below [SILENCE_DBFS]. */
    fun silent(session: CaptureSession) =
        session.chunks.isNotEmpty() &&
            session.chunks.sumOf { it.level?.samples ?: 0L } > 0 &&
            session.chunks.all { (it.level?.samples ?: 0L) == 0L || it.level!!.dbfs < SILENCE_DBFS }

    /**
     * Adds up the samples of every chunk that has a level and divides by 16,000 with integer
     * division: 40,000 samples give 2, and a null session or no levels give 0.
     */
    fun seconds(session: CaptureSession?): Long =
        (session?.chunks?.sumOf { it.level?.samples ?: 0L } ?: 0L) / 16_000

    /** Whether the process ended with the capture-cancelled message. */
    fun microphoneSilent(context: Context, process: CompanionProcess) =
        process.message == context.getString(R.string.companion_capture_cancelled)

    /** The first cards, with one slot held by the alert when there is one. */
    fun cards(
        processes: List<CompanionProcess>,
        sessions: List<CaptureSession>,
        alert: DictationAlert? = null,
        holds: (processId: String) -> Boolean,
    ): List<ProblemCard> =
        allCards(processes, sessions, alert, holds).take(if (alert == null) 4 else 3)

    private fun allCards(
        processes: List<CompanionProcess>,
        sessions: List<CaptureSession>,
        alert: DictationAlert?,
        holds: (processId: String) -> Boolean,
    ): List<ProblemCard> {
        // The alert's card takes its kind, deadline and minutes from the alert, and is left out
        // when no process carries the alert's process id.
        val first = alert?.let { a ->
            processes.find { it.id == a.processId }?.let {
                ProblemCard(a.kind, it, seconds(sessions.find { c -> c.id == it.captureId }), deadline = a.deadline, minutes = a.minutes)
            }
        }
        val others = processes
            .filterNot { it.dismissed }
            .sortedByDescending { it.createdAt }
            .mapNotNull { process ->
                val capture = sessions.find { it.id == process.captureId }
                // Branches are tried in order and the first match wins, so a process whose action
                // is OPEN_RECORDINGS becomes SAVED whatever its stage, before the credits,
                // not-started, paste and failed checks run.
                val kind = when {
                    process.stage == CompanionStage.LISTENING && capture != null &&
                        capture.state == CaptureState.PAUSED &&
                        capture.pauseReason != PauseReason.USER &&
                        holds(process.id) -> ProblemKind.MICROPHONE
                    process.stage == CompanionStage.ERROR &&
                        process.action == CompanionAction.CONFIRM_SILENT -> ProblemKind.SILENT
                    process.action == CompanionAction.OPEN_RECORDINGS -> ProblemKind.SAVED
                    process.stage == CompanionStage.ERROR && process.action == CompanionAction.CREDITS -> ProblemKind.CREDITS
                    process.stage == CompanionStage.ERROR && process.action == CompanionAction.NOT_STARTED -> ProblemKind.NOT_STARTED
                    // A finished answer the field would not take.
                    process.result?.isNotBlank() == true && process.insertionAttempted && (
                        process.stage == CompanionStage.ERROR ||
                            process.stage == CompanionStage.UNSUPPORTED
                        ) -> ProblemKind.PASTE
                    // A dictation with no field to land in.
                    process.tool == CompanionTool.DICTATE &&
                        (process.stage == CompanionStage.UNSUPPORTED) &&
                        process.result != null -> ProblemKind.PASTE
                    // An error that offers a retry on a process tied to a capture and with a null
                    // result counts as FAILED; an empty result string does not match.
                    process.stage == CompanionStage.ERROR &&
                        process.captureId != null &&
                        process.result == null &&
                        process.action == CompanionAction.RETRY -> ProblemKind.FAILED
                    else -> null
                }
                kind?.let {
                    // Only microphone cards carry the session's pause reason in silent; other
                    // kinds leave it null.
                    ProblemCard(it, process, seconds(capture),
                        reason = if (it == ProblemKind.MICROPHONE) capture?.pauseReason else null)
                }
            }
            // The alert already stands for its process, except for credits.
            .filterNot { card ->
                alert != null && card.process.id == alert.processId &&
                    card.kind != ProblemKind.CREDITS
            }
        // With an alert, cards keeps three entries in total, so the alert's card takes one of them
        // when its process was found.
        return listOfNotNull(first) + others
    }

    /**
     * The single figure: listening first, then reading, problems, processing,
     * a recent insertion, and finally what the field supports.
     */
    fun figure(
        processes: List<CompanionProcess>,
        sessions: List<CaptureSession>,
        reading: ReadingState?,
        insertedAt: Long,
        now: Long,
        support: FieldSupport,
        holds: (String) -> Boolean,
    ): FigureState {
        // The first listening process settles the figure by itself, ahead of reading and every
        // card: a missing or unpaused session means LISTENING, a user pause PAUSED, and any other
        // pause ERROR.
        processes.find { it.stage == CompanionStage.LISTENING }?.let { process ->
            val session = sessions.find { it.id == process.captureId }
            return when {
                session == null || session.state != CaptureState.PAUSED -> FigureState.LISTENING
                session.pauseReason == PauseReason.USER -> FigureState.PAUSED
                else -> FigureState.ERROR
            }
        }
        if (reading != null) return if (reading.playing) FigureState.PLAYING else FigureState.PAUSED
        // Cards are built here without an alert, so any process that gets a kind turns the figure
        // to ERROR.
        if (cards(processes, sessions, holds = holds).isNotEmpty()) return FigureState.ERROR
        // An idle process counts as processing only for dictation.
        if (processes.any { it.stage == CompanionStage.PROCESSING || it.stage == CompanionStage.IDLE && it.tool == CompanionTool.DICTATE }) return FigureState.PROCESSING
        // This local shadows the parameter and holds the milliseconds since insertion: now 10,000
        // and insertedAt 9,000 give 1,000, inside 0..1,600, so SUCCESS; an insertedAt later than
        // now gives a negative value and no success.
        val insertedAt = now - insertedAt
        if (insertedAt in 0..SUCCESS_MS) return FigureState.SUCCESS
        // Supported, read-only and unknown fields all leave the figure idle; only the remaining
        // support values give BLOCKED.
        return when (support) {
            FieldSupport.SUPPORTED -> FigureState.IDLE
            FieldSupport.READ_ONLY, FieldSupport.UNKNOWN -> FigureState.IDLE
            else -> FigureState.BLOCKED
        }
    }

    /** What closing a card of this kind does. */
    fun closeAction(kind: ProblemKind): String = when (kind) {
        ProblemKind.MICROPHONE -> "save"
        ProblemKind.IDLE_SOON, ProblemKind.STILL_DICTATING -> "keep_going"
        ProblemKind.CLOSED_IDLE, ProblemKind.CLOSED_NO_ANSWER -> "alert_ok"
        else -> "discard"
    }

    /** The process IDs behind every card other than a microphone card. */
    fun superseded(
        processes: List<CompanionProcess>,
        sessions: List<CaptureSession>,
        holds: (String) -> Boolean,
    ): List<String> =
        allCards(processes, sessions, null, holds)
            .filterNot { it.kind == ProblemKind.MICROPHONE }
            .map { it.process.id }
            .distinct()
}
