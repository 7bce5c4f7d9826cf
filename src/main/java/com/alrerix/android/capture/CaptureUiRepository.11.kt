/*
 * Turns finished captures into note content. It picks where a capture's text lands: an existing
 * note, a rewritten transcript section, or a newly created note. It records that outcome in the
 * capture row's JSON metadata, adds the user's own meeting notes, and builds transcript segments.
 * Every write into an existing note goes through NoteInsertChannel with foldCheck, so only notes
 * in the reconciled set are written directly. Captures are chained through the "previous" metadata
 * key, and origin walks that chain so a later capture can reuse the first one's delivered note and
 * transcript block.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.editor.LiveDictation
import com.alrerix.android.editor.NoteInsertChannel
import com.alrerix.android.editor.NoteInsertResult
import com.alrerix.android.editor.NoteInsertion
import com.alrerix.android.flows.tr
import com.alrerix.android.local.CaptureRow
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.local.NoteInsertMarkdown
import com.alrerix.android.local.NoteRow
import com.alrerix.android.local.TranscriptBlock
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class CaptureUiRepository(
    private val context: Context,
    private val local: LocalCaptureUiStore,
    private val runtime: CaptureRuntime,
) {
    /**
     * Picks one of four outcomes, in this order. Without a previous note, the note created for
     * destination is reported as InNote with false. If live dictation leaves only blank text,
     * nothing is written and InNote is returned with true. If a swapped body exists, the whole
     * note body is replaced. Otherwise a regular insertion runs, honouring the anchor, base hash,
     * selection and replace flags. Both deliver calls fall back to newNoteForDelivery.
     */
    private fun deliverResult(
        offered: Boolean,
        previous: String?,
        src: CaptureUiRepository,
        delivery: String,
        body: String,
        chain: Pair<String, String>?,
        id: String,
        canonical: TranscriptBlock?,
        notes: JSONObject,
        content: String?,
        plain: Boolean,
        summaried: Boolean,
        blockMeta: JSONObject,
        meeting: Boolean,
        record: CaptureRow,
        reconciled: Set<String>,
    ): NoteInsertResult {
        // LiveDictation.remaining is consulted only when offered is set and a previous note
        // exists; its first element becomes the payload and its second lists batches to mark as
        // delivered.
        val semantics = if (offered && previous != null) LiveDictation.remaining(src.notes.store, delivery, src.runtime.store.orderedResults(delivery, src.owner).map { it.second }) else null
        val payload = semantics?.first ?: body
        val swapped = chain?.let { (noteId, transcriptBlock) -> if (canonical != null) src.swappedBody(noteId, transcriptBlock, canonical) else null }
        // When previous is null, the new note is created here, before the when runs, so the first
        // branch only reports it.
        val destination = previous ?: src.newNoteForDelivery(meeting, record, canonical, plain, payload, notes, id).id
        val result = when {
            previous == null -> NoteInsertResult.InNote(destination, false)
            semantics != null && semantics.first.isBlank() -> NoteInsertResult.InNote(previous, true)
            // The swapped pair carries the full old body as baseBody and the rewritten body as
            // body.
            swapped != null -> NoteInsertChannel.deliver(
                src.notes.store,
                NoteInsertion(
                    id, previous,
                    body = swapped.second,
                    baseBody = swapped.first,
                ),
                { src.newNoteForDelivery(meeting, record, canonical, plain, payload, notes, id) },
            ) { note -> foldCheck(reconciled, note) }
            else -> NoteInsertChannel.deliver(
                src.notes.store,
                NoteInsertion(
                    id, previous, payload, canonical,
                    insertAt = notes.optInt("anchor", -1).takeIf { it >= 0 },
                    baseSha = notes.optString("baseHash").takeIf { it.isNotBlank() },
                    selectedContent = content, replace = plain,
                    transcriptBlockId = if (summaried) blockMeta.optString("transcriptBlockId").takeIf { it.isNotBlank() } else null,
                ),
                { src.newNoteForDelivery(meeting, record, canonical, plain, payload, notes, id) },
            ) { note -> foldCheck(reconciled, note) }
        }
        // Batches are marked against result.noteId, which is the fallback note's id when the
        // delivery fell back to a new note.
        semantics?.second?.forEach { batch -> src.notes.store.markDelivered(batch, result.noteId) }
        return result
    }

    private fun newNoteForDelivery(
        translated: Boolean,
        source: CaptureRow,
        canonical: TranscriptBlock?,
        replace: Boolean,
        payload: String,
        notes: JSONObject,
        id: String,
    ): NoteRow {
        // The translation title applies only to translated captures whose kind is in TEXT_DRAFTS;
        // every other capture keeps its own title.
        val noteTitle = if (translated && source.kind in TEXT_DRAFTS) translationTitle(source.createdAt) else source.title
        // A canonical transcript block wins; otherwise the raw payload is used when replace is
        // set, or its paragraphs joined by blank lines.
        val content = canonical?.let(NoteInsertMarkdown::block) ?: if (replace) payload else NoteInsertMarkdown.paragraphs(payload).joinToString("\n\n")
        val kind = if (source.kind == "MEETING") "live" else "transcription"
        // Both a JSON null and a blank "folder" give no folder.
        val folder = if (notes.isNull("folder")) null else notes.optString("folder").takeIf { it.isNotBlank() }
        return this.notes.store.createNote(noteTitle, content, kind, folder, id)
    }

    /**
     * Copies the row with delivery keys added to its metadata; a NewNote result also records
     * deliveryFallback with its reason.
     */
    private fun withDeliveryMetadata(
        delivery: NoteInsertResult,
        canonical: TranscriptBlock?,
        summaried: Boolean,
        retitledSummary: Boolean,
        source: CaptureRow,
    ): CaptureRow = source.copy(
        metadata = JSONObject(source.metadata).put("deliveredNote", delivery.noteId).apply {
            if (canonical != null) put("transcriptBlockId", canonical.blockId)
            if (summaried) put("summaryNote", delivery.noteId)
            if (retitledSummary) put("summaryTitled", true)
            if (delivery is NoteInsertResult.NewNote) put("deliveryFallback", true).put("deliveryFallbackReason", delivery.reason)
        }.toString(),
    )

    private fun deliverMeetingNotes(
        source: CaptureRow,
        noteId: String?,
        topicId: String?,
        folder: String?,
        reconciled: Set<String>,
    ) {
        val origin = origin(source)
        // The notes text comes from the first capture in the chain and is split into trimmed,
        // non-empty lines, each rendered as its own paragraph.
        val notesRef = local.text(JSONObject(origin.metadata).optString("notesRef").ifBlank { null })
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (notesRef.isEmpty()) return
        // The heading uses the Spanish text only when the first configured locale's language is
        // "es".
        val notSpanish = context.resources.configuration.locales[0].language != "es"
        val section = "## " + tr(notSpanish, "Mis notas", "My notes") + "\n\n" + notesRef.joinToString("\n\n", transform = NoteInsertMarkdown::paragraph)
        // Stable id per capture chain, so repeated deliveries reuse the same insertion.
        val deliveryId = UUID.nameUUIDFromBytes("capture-notes:${origin.id}".toByteArray()).toString()
        // Without a target note, the section goes into a new note directly, with no fold check.
        if (noteId == null) {
            notes.store.createNote(source.title, section, "live", folder, deliveryId)
            return
        }
        NoteInsertChannel.deliver(
            notes.store,
            NoteInsertion(deliveryId, noteId, section, replace = true, transcriptBlockId = topicId),
            { notes.store.createNote(source.title, section, "live", folder, deliveryId) },
        ) { note -> foldCheck(reconciled, note) }
    }

    // Only notes already reconciled may be written to; any other note has to be folded first.
    private fun foldCheck(reconciled: Set<String>, note: String): Boolean {
        // A reconciled note yields false; any other note throws FoldNeeded, so the surrounding
        // deliver call does not return normally.
        if (note in reconciled) return false
        throw NoteInsertChannel.FoldNeeded(note)
    }

    // Follows the "previous" links back to the first capture, stopping on cycles or missing rows.
    private fun origin(row: CaptureRow): CaptureRow {
        // The starting id is seeded into seen, so a chain A to B to A stops at B instead of
        // looping.
        val seen = mutableSetOf(row.id)
        var current = row
        while (true) {
            val previous = JSONObject(current.metadata).optString("previous")
            if (previous.isBlank() || !seen.add(previous)) return current
            current = local.dao.row(previous) ?: return current
        }
    }

    /**
     * Returns the origin capture's delivered note id and transcript block id, only for rows that
     * have a previous link and only when both ids are present.
     */
    private fun earlierBlock(row: CaptureRow): Pair<String, String>? {
        if (JSONObject(row.metadata).optString("previous").isBlank()) return null
        val root = JSONObject(origin(row).metadata)
        val noteId = root.optString("deliveredNote").takeIf { it.isNotBlank() } ?: return null
        val blockId = root.optString("transcriptBlockId").takeIf { it.isNotBlank() } ?: return null
        return noteId to blockId
    }

    /**
     * Finds the line holding the block's data-block-id attribute, requires that line to open with
     * a section tag, and replaces it through the next closing section tag with the canonical
     * block. It returns the old and new bodies, or null if any step fails.
     */
    private fun swappedBody(noteId: String, blockId: String, canonical: TranscriptBlock): Pair<String, String>? {
        val noteRow = notes.store.dao.note(noteId) ?: return null
        val source = noteRow.bodyRef?.let { notes.store.body(it) } ?: return null
        val mark = "data-block-id=\"${NoteInsertMarkdown.safeAttr(blockId)}\""
        val attr = source.indexOf(mark).takeIf { it >= 0 } ?: return null
        // When no newline precedes the attribute, lastIndexOf gives -1, so start becomes 0, the
        // beginning of the body.
        val start = source.lastIndexOf('\n', attr) + 1
        val end = source.indexOf("</section>", attr).takeIf { it >= 0 } ?: return null
        val after = end + "</section>".length
        if (!source.startsWith("<section", start)) return null
        val body = source.substring(0, start) + NoteInsertMarkdown.block(canonical) + source.substring(after)
        return source to body
    }

    /**
     * Applies only to FILE and LINK captures that have a non-blank summaryTitle not already marked
     * summaryTitled. Once the note exists it returns true, even if the title is left unchanged or
     * the edit fails.
     */
    private fun retitle(source: CaptureRow, notes: JSONObject, noteId: String): Boolean {
        val title = notes.optString("summaryTitle").trim()
        if (source.kind !in listOf("FILE", "LINK") ||
            title.isBlank() ||
            notes.optBoolean("summaryTitled")
        ) return false
        val note = this.notes.store.dao.note(noteId) ?: return false
        if (MeetingSummaryCost.automaticTitle(
                note.title,
                source.title,
                context.getString(R.string.library_untitled),
            )
        ) {
            runCatching { this.notes.store.editMetadata(noteId, JSONObject().put("title", title)) }
                .onFailure { TechLog.e("CaptureUi", "Titling the summarized note failed", it) }
        }
        return true
    }

    private fun segments(row: CaptureRow): JSONArray {
        // Text stored behind segmentsRef takes precedence over inline segments; missing or
        // unparsable JSON gives an empty array.
        val value = row.segmentsRef?.let(local::text) ?: row.segments
        return value?.let { runCatching { JSONArray(it) }.getOrNull() } ?: JSONArray()
    }

    /**
     * Walks chunks in index order and copies result segments unchanged. Speaker segments are
     * shifted onto a timeline that grows by each chunk's sample count.
     */
    private fun meetingSegments(session: CaptureSession): JSONArray {
        val segments = JSONArray()
        var priorSamples = 0L
        session.chunks.sortedBy { it.index }.forEach { chunk ->
            val results = LiveChunkResults.read(runtime.store, session.id, chunk.id)
            results?.segments?.let { local ->
                repeat(local.length()) { index -> segments.put(local.get(index)) }
            }
            val speakers = File(runtime.store.directory(session.id), "${chunk.id}.speakers")
            if (speakers.exists()) {
                // For example, 32000 prior samples plus 16000 heard gives 48000 / 16 = 3000 as
                // offsetMs.
                val offsetMs = ((results?.heard ?: 0L) + priorSamples) / 16
                val local = JSONArray(DurableFiles.read(speakers).getProperty("segments"))
                repeat(local.length()) { index ->
                    val item = local.optJSONObject(index) ?: return@repeat
                    // Each item is copied through its string form, so the stored speaker data is
                    // left untouched; a start of 1.5 becomes 1500 plus offsetMs.
                    segments.put(JSONObject(item.toString()).also { shifted ->
                        listOf("start", "end").forEach {
                            if (item.has(it)) shifted.put(it, offsetMs + Math.round(item.optDouble(it) * 1000.0))
                        }
                    })
                }
            }
            // A chunk without a level adds nothing to the running sample count.
            priorSamples += chunk.level?.samples ?: 0L
        }
        return segments
    }
}
