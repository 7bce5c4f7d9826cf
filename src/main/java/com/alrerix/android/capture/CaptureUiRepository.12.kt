/*
 * Turns locally stored capture rows into note transcript blocks and drives local delivery of
 * pending capture operations. transcriptBlock picks one of three layouts: a diarized meeting, an
 * undiarized meeting, or plain audio or link. It merges meeting marks, paused-recording notices
 * and cached live translations into the block's turns. deliverLocal first times out meeting
 * translations that have waited too long, replacing each with delivery of the untranslated text.
 * It then repeats delivery passes and folds every note page a pass reports, until a pass reports
 * none. Wait start times live in each row's metadata, and the companion set of operations being
 * sent is shared by all instances.
 */
package com.alrerix.android.capture

import android.content.Context
import android.util.Log
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.CaptureRow
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.NoteInsertMarkdown
import com.alrerix.android.local.TranscriptBlock
import com.alrerix.android.local.TranscriptTurn
import com.alrerix.android.meeting.LiveTranslations
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * fold and clock can be injected; by default fold runs LocalFold on the page and clock reads wall
 * time in milliseconds, which the ten-minute translation cap is measured against.
 */
class CaptureUiRepository(
    private val context: Context,
    private val local: LocalCaptureUiStore,
    val owner: String,
    private val notes: NotesRepository.Session,
    private val runtime: CaptureRuntime,
    private val fold: (Context, LocalNotesStore, String) -> Boolean = { appContext, store, pageId ->
        LocalFold(appContext, store).foldNote(pageId)
    },
    private var clock: () -> Long = System::currentTimeMillis,
) {
    // Builds the block for one capture; translatedTo is non-null only when a translated meeting
    // view is wanted, and it affects only the undiarized meeting path.
    private fun transcriptBlock(
        row: CaptureRow,
        session: CaptureSession?,
        text: String,
        stable: String,
        translatedTo: String?,
    ): TranscriptBlock {
        val data = JSONObject(row.metadata)
        val meeting = row.kind == "MEETING"
        val diarized = data.optBoolean("diarization")
        // Only an undiarized meeting with a live session takes its segments from the session;
        // every other case reads them from the row.
        val segments = if (meeting && !diarized && session != null) meetingSegments(session) else segments(row)
        // Any locale whose first language is not Spanish gets English labels.
        val english = context.resources.configuration.locales[0].language != "es"
        val speaker = tr(english, "Hablante", "Speaker")
        val blockId = NoteInsertMarkdown.blockId(stable)
        val recorded = tr(english, "Reuni\u00f3n \u00b7 grabada", "Meeting \u00b7 recorded")
        // A failed lookup counts as unmarked, so a broken meeting store falls back to the "mic"
        // source instead of throwing.
        val markedHere = session != null &&
            runCatching { PageMeetings.marked(runtime.store, session.id) }.getOrDefault(false)
        val source = if (markedHere) "system" else "mic"

        if (meeting && diarized) {
            val originId = origin(row).id
            // Diarized rows also check the origin capture, so marks made on the original meeting
            // still appear on derived rows.
            val originMarked = markedHere ||
                runCatching { PageMeetings.marked(runtime.store, originId) }.getOrDefault(false)
            val marks = if (originMarked) {
                MeetingNoteMarks.turns(context, owner, originId, english = english)
            } else {
                emptyList()
            }
            val label = NoteInsertMarkdown.meetingLabel(recorded, row.duration)
            // Speaker turns and marks are merged and ordered by start time, so marks interleave
            // with speech instead of trailing it.
            val turns = (NoteInsertMarkdown.turns(segments, speaker, data.optJSONObject("speakerNames")) + marks)
                .sortedBy { it.start }
            return TranscriptBlock(label, blockId, if (originMarked) "system" else "mic", turns, text)
        }

        if (meeting) {
            val ends = (0 until segments.length()).mapNotNull { segments.optJSONObject(it)?.optLong("end") }
            // The label length takes the later of the stored duration and the last segment end;
            // with duration 90000 and a last end of 95000, 95000 is used.
            val length = maxOf(row.duration, ends.maxOrNull() ?: 0L)
            // The "You went back in" prefix appears only for a marked session whose note was
            // re-entered after the session was created.
            val label = (
                if (markedHere && session != null &&
                    MeetingNoteMarks.reentered(context, session.destination.noteId, session.createdAt)
                ) {
                    tr(english, "Volviste a entrar", "You went back in") + " \u00b7 "
                } else {
                    ""
                }
                ) + NoteInsertMarkdown.meetingLabel(recorded, length)
            val marks = if (markedHere && session != null) {
                MeetingNoteMarks.turns(context, owner, session.id, english = english)
            } else {
                emptyList()
            }
            val spoken = NoteInsertMarkdown.meetingTurns(segments, markedHere)
            val translated = if (translatedTo == null) spoken else translatedTurns(spoken, row.id, translatedTo)
            val notices = listOfNotNull(session?.let { pausedNotice(it) })
            var pending: List<TranscriptTurn>? = null
            // The translation is not complete yet: show the original text as pending turns.
            if (translatedTo != null && translated == null) {
                if (marks.isEmpty()) {
                    return TranscriptBlock(
                        label,
                        blockId,
                        source,
                        emptyList(),
                        (notices.map { it.text } + text).joinToString("\n\n"),
                    )
                }
                // With marks present, each paragraph (split on two or more newlines) becomes a
                // pending turn pinned to the first spoken turn's start. For example, a start of
                // 12.5 s gives the clock "0:12", so the marks still sort around it.
                val start = spoken.firstOrNull()?.start ?: 0.0
                pending = Regex("\n{2,}").split(text)
                    .filter { !it.isBlank() }
                    .map { paragraph ->
                        TranscriptTurn(
                            spoken.firstOrNull()?.speakerId ?: "@@pending",
                            "",
                            meetingClock((1000.0 * start).toLong()),
                            1,
                            start,
                            paragraph.trim(),
                        )
                    }
            }
            // pending is set exactly when translation is requested but missing; otherwise
            // translated holds either the untranslated turns or the full translation, so neither
            // is null here.
            val shown = requireNotNull(pending ?: translated)
            val turns = (shown + marks).sortedBy { it.start }
            if (notices.isEmpty()) {
                return TranscriptBlock(label, blockId, source, turns, text)
            }
            // Paused notices go ahead of all turns, and their text is prepended to the plain text
            // with blank-line separators.
            return TranscriptBlock(
                label,
                blockId,
                source,
                notices + turns,
                (notices.map { it.text } + text).joinToString("\n\n"),
            )
        }

        // Non-meeting captures use plain speaker turns, with the source being "link" or "audio" by
        // row kind.
        val turns = NoteInsertMarkdown.turns(segments, speaker, data.optJSONObject("speakerNames"))
        val link = row.kind == "LINK"
        val label = NoteInsertMarkdown.label(row.title, segments, link)
        return TranscriptBlock(label, blockId, if (link) "link" else "audio", turns, text)
    }

    /** Null unless every turn is fully covered by cached translations. */
    private fun translatedTurns(turns: List<TranscriptTurn>, id: String, target: String): List<TranscriptTurn>? {
        val pieces = LiveTranslations.read(runtime.store.directory(id), target)
        return turns.map { turn ->
            val plan = LiveTranslations.plan(turn.text, pieces)
            // The return leaves translatedTurns itself, so one uncovered or empty-plan turn makes
            // the whole result null.
            if (plan.isEmpty() || !plan.all { it is LiveTranslations.Part.Done }) return null
            turn.copy(text = LiveTranslations.join(plan.map { (it as LiveTranslations.Part.Done).text }))
        }
    }

    private fun pausedNotice(session: CaptureSession): TranscriptTurn? {
        val ranges = try {
            PausedChunks.ranges(runtime.store, session)
        } catch (e: Exception) {
            emptyList()
        }
        if (ranges.isEmpty()) return null
        val note = context.getString(
            R.string.capture_health_paused_note,
            ranges.joinToString(", ") {
                context.getString(R.string.capture_health_mic_note_range, meetingClock(it.first), meetingClock(it.last))
            },
        )
        // The notice is placed at the first paused range's start, converted from milliseconds to
        // seconds for sorting.
        return TranscriptTurn("", "", meetingClock(ranges.first().first), 0, ranges.first().first / 1000.0, note)
    }

    // Formats minutes and zero-padded seconds; 125000 ms gives "2:05", and minutes are never
    // wrapped into hours.
    private fun meetingClock(ms: Long): String =
        "${ms / 60000L}:" + (ms / 1000L % 60L).toString().padStart(2, '0')

    private fun deliverOriginal(op: CaptureOperation, data: JSONObject) {
        // Only translate operations flagged for delivery on meeting rows get a fallback delivery.
        if (op.command == "translate" && data.optBoolean("deliver")) {
            val row = local.dao.row(op.captureId)
            if (row?.kind == "MEETING") {
                val original = JSONObject(data.toString()).apply {
                    remove("translated")
                    remove("textRef")
                }
                // The key is derived from the translate operation id, so repeated fallbacks for
                // the same operation produce the same key.
                local.enqueue(
                    op.captureId,
                    "deliver",
                    original.toString(),
                    UUID.nameUUIDFromBytes("untranslated-delivery:${op.id}".toByteArray(Charsets.UTF_8)).toString(),
                )
            }
        }
    }

    /** Marks when each meeting translation started waiting; after ten minutes the
     *  translation fails and the original is delivered instead. */
    private fun capWaitingTranslations(): Boolean {
        val now = clock()
        var waiting = false
        // Only translate operations in a waiting state are considered; ones already failed or done
        // are ignored.
        for (operation in local.dao.pending()) {
            if (operation.command == "translate" &&
                listOf("pending", "retry_wait", "provider_pending").contains(operation.state)
            ) {
                // Operations being sent right now are never timed out, but they still count as
                // waiting.
                if (!sendingNow.contains(operation.id)) {
                    val payload = JSONObject(operation.payload)
                    // Non-delivering or non-meeting translations are skipped entirely and do not
                    // count as waiting.
                    if (!payload.optBoolean("deliver")) continue
                    val row = local.dao.row(operation.captureId)
                    if (row?.kind != "MEETING") continue
                    val since = JSONObject(local.dao.row(operation.captureId)!!.metadata)
                        .optJSONObject("translationWaitSince")
                        ?.optLong(operation.id, 0L) ?: 0L
                    // A zero start time means no wait was recorded yet, so the current time is
                    // stored under the operation id in the row metadata.
                    if (since == 0L) {
                        local.edit(operation.captureId) { edited ->
                            val metadata = JSONObject(edited.metadata)
                            val waits = metadata.optJSONObject("translationWaitSince")
                            edited.copy(
                                metadata = metadata
                                    .put("translationWaitSince", (waits ?: JSONObject()).put(operation.id, now))
                                    .toString(),
                            )
                        }
                    } else if (now - since >= 600_000L) {
                        // The state and sending set are checked again inside the transaction,
                        // because a send may have started or finished since the pending list was
                        // read.
                        local.db.durable {
                            val current = requireNotNull(local.dao.operation(operation.id))
                            if (listOf("pending", "retry_wait", "provider_pending").contains(current.state) &&
                                !sendingNow.contains(operation.id)
                            ) {
                                local.dao.putOperation(
                                    current.copy(
                                        state = "failed",
                                        error = if (current.state == "provider_pending") {
                                            "translation_timeout_pending"
                                        } else {
                                            "translation_timeout"
                                        },
                                    ),
                                )
                                // Uses the payload read before the transaction, with the
                                // translated parts stripped inside deliverOriginal.
                                deliverOriginal(current, payload)
                            }
                        }
                        TechLog.w(
                            "CaptureUi",
                            "Meeting translation still unfinished after 10 minutes: the original enters",
                        )
                        // A timed-out translation no longer counts as waiting.
                        continue
                    }
                }
                waiting = true
            }
        }
        return waiting
    }

    fun deliverLocal(): Boolean {
        // Capping runs first, so a timed-out translation's fallback delivery is already queued for
        // the passes below.
        val capped = capWaitingTranslations()
        val tried = linkedSetOf<String>()
        while (true) {
            val toFold = linkedSetOf<String>()
            // deliverPass fills toFold with pages needing a fold; tried carries pages already
            // folded into later passes.
            val delivered = deliverPass(toFold, tried)
            // The result reflects only the final pass, or true if any translation is still
            // waiting.
            if (toFold.isEmpty()) return delivered || capped
            for (pageId in toFold) {
                try {
                    fold(context, notes.store, pageId)
                } catch (e: Exception) {
                    Log.e("CaptureUi", "Fold failed", e)
                }
                // Pages are recorded as tried even when folding fails; a failure is only logged
                // and never stops the loop.
                tried.add(pageId)
            }
        }
    }

    companion object {
        // Operations currently being sent; they are never timed out.
        private val sendingNow: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
