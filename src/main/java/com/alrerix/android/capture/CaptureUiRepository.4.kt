/*
 * Turns user actions on captures into changes in the runtime store and the local database, and
 * into queued operations, then calls wake so a worker runs them. Every public entry point checks
 * the owner first, and most new work goes through enqueue, which fixes the operation id. Flags
 * kept in each row's metadata JSON (cancelledAt, summaryPartial, deliveredNote, summaryRef,
 * content) decide how a later call behaves. Imports run one at a time under a lock shared across
 * instances, and use an ImportIndex to fold repeated files into the capture already stored.
 */
package com.alrerix.android.capture

import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.CaptureRow
import com.alrerix.android.local.LocalCaptureUiStore
import java.io.File
import java.io.IOException
import java.util.UUID
import kotlin.io.nameWithoutExtension
import org.json.JSONObject

/**
 * Local-first capture repository: work is stored locally first and the worker is
 * woken afterwards.
 */
class CaptureUiRepository(
    private val local: LocalCaptureUiStore,
    private val runtime: CaptureRuntime,
    private val wake: () -> Unit,
) {
    /**
     * Cancels in the runtime store before the local row, so the local cancel timestamp is written
     * only after the store accepted it.
     */
    fun cancel(id: String) {
        checkOwner()
        runtime.store.cancel(id, owner)
        local.db.durable { local.dao.cancel(id, System.currentTimeMillis()) }
        // A cancelled meeting records when it was cancelled, only once.
        if (runtime.store.get(id).kind == CaptureKind.MEETING) {
            val row = local.dao.row(id)
            // Because the key is checked first, a repeated cancel keeps the first timestamp rather
            // than overwriting it.
            if (row != null && !org.json.JSONObject(row.metadata).has("cancelledAt")) {
                metadata(id) { it.put("cancelledAt", System.currentTimeMillis()) }
            }
        }
        // A cancelled meeting releases its empty note; a failure only keeps the note.
        if (runtime.store.get(id).kind == CaptureKind.MEETING) {
            // Any exception from the release is logged, and cancel still returns normally.
            try {
                releaseEmptyNote(id)
            } catch (e: Exception) {
                TechLog.e("CaptureUi", "empty meeting note kept", e)
            }
        }
    }

    /** Retries a failed summary, regenerates a partial one, delivers an existing one
     * into the note when asked, or queues a new summary. */
    fun summarize(id: String, intoNote: Boolean = false): String {
        checkOwner()
        // Only the last summary operation, in the order the dao returns them, decides which branch
        // runs.
        val operation = local.dao.operations(id).lastOrNull { it.command == "summary" }
        if (operation != null && (operation.state in listOf("failed", "retry_wait") ||
                operation.state == "cancelled_preserved" && operation.receipt == "trashed")
        ) {
            // Reusing the failed operation's id means the caller gets the same id back instead of
            // a second summary.
            retry(operation.id)
            return operation.id
        }
        val row = local.dao.row(id)
        if (operation != null && operation.state in listOf("acknowledged", "result_saved") &&
            row != null && org.json.JSONObject(row.metadata).has("summaryPartial")
        ) {
            // Removing textRef lets enqueue pin the current text, and "again" changes the payload,
            // so the name-based id differs from the partial run's id.
            val again = org.json.JSONObject(operation.payload).apply { remove("textRef") }
                .put("again", operation.id)
            return enqueue(id, "summary", again)
        }
        val note = row?.let { org.json.JSONObject(it.metadata).optString("deliveredNote") }.orEmpty()
        val summaryRef = row?.let { org.json.JSONObject(it.metadata).optString("summaryRef") }.orEmpty()
        // When asked for the note and both a delivered note and a saved summary exist, no new
        // summary is made; the existing one is delivered above the transcript.
        if (intoNote && note.isNotBlank() && summaryRef.isNotBlank()) {
            metadata(id) { it.remove("summaryDismissed") }
            return enqueue(
                id, "deliver",
                org.json.JSONObject().put("summaryDelivery", true).put("aboveTranscript", true),
            )
        }
        // Meetings with a delivered note always auto-deliver. FILE and LINK captures auto-deliver
        // only when intoNote is true, and also ask for a title. All other cases send an empty
        // payload.
        val payload = if (note.isNotBlank() && row?.kind == "MEETING") {
            org.json.JSONObject().put("note", note).put("autoDeliver", true)
        } else if (note.isNotBlank() && intoNote && row?.kind in listOf("FILE", "LINK")) {
            org.json.JSONObject().put("note", note).put("autoDeliver", true).put("title", true)
        } else {
            org.json.JSONObject()
        }
        return enqueue(id, "summary", payload)
    }

    /** Retries a pending or matching failed transcription, superseding the other
     * failed ones, or queues a new transcription. */
    fun continueTranscription(id: String, payload: JSONObject = JSONObject()): String {
        checkOwner()
        val row = local.dao.row(id)
        // Throws for a trashed row, while a missing row (null) passes.
        check(row?.trashed != true)
        val pending = local.dao.pending()
            .firstOrNull { it.captureId == id && it.command == "transcribe" }
        if (pending != null) {
            retry(pending.id)
            return pending.id
        }
        val failed = local.dao.operations(id)
            .filter { it.command == "transcribe" && it.state == "failed" }
        // Compares serialized JSON text, so {"a":1,"b":2} and {"b":2,"a":1} count as different
        // instructions.
        val same = failed.lastOrNull { it.payload == payload.toString() }
        local.db.durable {
            // Every other failed transcription is marked superseded, even when none matches and a
            // new one is queued.
            failed.filter { it.id != same?.id }.forEach {
                local.dao.putOperation(it.copy(state = "acknowledged", receipt = "superseded"))
            }
        }
        if (same != null) {
            retry(same.id)
            return same.id
        }
        // Bypasses enqueue, so each new transcription gets a random id rather than a name-based
        // one.
        return local.enqueue(
            id, "transcribe", payload.toString(), UUID.randomUUID().toString()
        ).also { wake() }
    }

    fun configure(id: String, language: String?, diarization: Boolean, speakers: Int?) {
        checkOwner()
        runtime.store.configure(id, owner, CaptureOptions(language, diarization, speakers))
        metadata(id) {
            it.put("language", language).put("diarization", diarization)
            SpeakerCount.write(it, speakers)
        }
    }

    fun enqueue(id: String, command: String, payload: JSONObject = JSONObject()): String {
        checkOwner()
        // Works on a copy so the caller's JSONObject is never modified.
        val werePayload = payload.toString()
        val payload = JSONObject(werePayload)
        if (command in listOf("summary", "translate", "speech")) {
            // requireNotNull throws IllegalArgumentException when the row or its textRef is
            // missing.
            payload.put(
                "textRef",
                requireNotNull(local.dao.row(id)?.textRef),
            )
        }
        // While no text is saved yet and a transcript is on its way, the operation
        // is not pinned to the empty text.
        if (command in OVER_TEXT) {
            // getString throws if no textRef was put in the payload.
            val unsaved = local.text(payload.getString("textRef")).isBlank()
            if (unsaved && textOnItsWay(id)) payload.remove("textRef")
        }
        val operation = if (
            command in listOf("summary", "translate", "speech", "transcribe", "link")
        ) {
            // Name-based ids let a repeated request replay the same operation id.
            // A different instruction is a new operation.
            val ref = if (command in listOf("summary", "translate", "speech")) {
                local.dao.row(id)?.textRef
            } else {
                ""
            }
            // The same owner, id, command, textRef and payload text always give the same type-3
            // UUID. For example, "o:c1:summary:t1:{}" sent twice yields one id.
            java.util.UUID.nameUUIDFromBytes(
                "$owner:$id:$command:$ref:$payload".toByteArray()
            ).toString()
        } else {
            // Any other command gets a fresh id on every call.
            java.util.UUID.randomUUID().toString()
        }
        return local.enqueue(id, command, payload.toString(), operation)
            .also { wake() }
    }

    /**
     * Returns the id the caller should use: an earlier capture whose original has identical bytes,
     * or this session's own id.
     */
    fun admitImport(session: CaptureSession, title: String, index: ImportIndex? = null): String? =
        synchronized(ADMIT) {
            checkOwner()
            require(session.owner == owner)
            project(listOf(session))
            local.edit(session.id) { it.copy(title = title) }
            // single() throws unless the session has exactly one chunk.
            val original = runtime.store.original(session, session.chunks.single())
            val printed = try {
                RepeatedFiles.print(original)
            } catch (e: IOException) {
                TechLog.w("capture", "Imported file not printed", e)
                // When printing fails, the import is kept without content and is not added to the
                // index, so later files can't match against it.
                return session.id
            }
            metadata(session.id) { it.put("content", printed) }
            // Earlier untranscribed captures with the same printed content are
            // candidates; one with identical bytes replaces this import.
            val index = index ?: importIndex()
            val candidates = index.waiting[printed].orEmpty().toList()
            for (id in candidates) {
                val row = local.dao.row(id) ?: continue
                // Skips the import itself, trashed rows, rows already transcribed, and rows whose
                // stored content differs from the index entry.
                if (id == session.id || row.trashed || RepeatedFiles.transcribed(row) ||
                    RepeatedFiles.content(row) != printed
                ) continue
                val existingOriginal = importedOriginal(id) ?: continue
                val same = try {
                    RepeatedFiles.sameBytes(existingOriginal, original)
                } catch (e: IOException) {
                    // A read error counts as different bytes, so the scan moves on to the next
                    // candidate.
                    false
                }
                if (same) {
                    // The new import is deleted from the runtime store and the local database, and
                    // the earlier capture takes its place.
                    runtime.store.delete(session.id, owner, true)
                    local.db.durable { local.dao.remove(session.id) }
                    return id
                }
            }
            // Registering this capture lets later files in the same import match against it.
            index.waiting.getOrPut(printed) { mutableListOf() }.add(session.id)
            session.id
        }

    /**
     * Fills in missing content for FILE rows that are not still being written. If store.get fails,
     * the row counts as not writing.
     */
    private fun printOlderFiles(rows: List<CaptureRow>): List<CaptureRow> = rows.map { row ->
        if (row.kind != "FILE" || JSONObject(row.metadata).has("content") ||
            try {
                runtime.store.get(row.id).chunks.any { it.state == ChunkState.WRITING }
            } catch (e: Exception) {
                false
            }
        ) {
            row
        } else {
            val printed = importedOriginal(row.id)?.let {
                try {
                    RepeatedFiles.print(it)
                } catch (e: IOException) {
                    null
                }
            }.orEmpty()
            metadata(row.id) { it.put("content", printed) }
            // Reads the row again so the caller sees the new metadata, falling back to the old row
            // if it is gone.
            local.dao.row(row.id) ?: row
        }
    }

    private fun importedOriginal(id: String): File? = try {
        val session = runtime.store.get(id)
        // Byte matching needs exactly one finished, non-PCM original of this owner.
        session.chunks.filter { !it.pcm && it.state != ChunkState.WRITING }
            .singleOrNull()?.takeIf { session.owner == owner }
            ?.let { runtime.store.original(session, it) }?.takeIf(File::isFile)
    } catch (e: Exception) {
        // Any failure while looking up the session or its original gives null, which callers treat
        // as no match.
        null
    }

    fun importLinkAudio(
        file: File,
        title: String,
        contentType: String,
        url: String,
    ): String {
        checkOwner()
        // Passes "link:$url" as the idempotency key for this import.
        val (session) = CaptureEngine(runtime.store).import(
            owner, CaptureKind.FILE, file.name, contentType, { file.inputStream() },
            idempotencyKey = "link:$url",
        )
        require(session.owner == owner)
        project(listOf(session))
        local.edit(session.id) {
            it.copy(
                title = title.ifBlank { file.nameWithoutExtension },
                metadata = org.json.JSONObject(it.metadata)
                    .put("sourceUrl", url).toString(),
            )
        }
        return session.id
    }

    companion object {
        /**
         * Held in the companion, so admissions across all repository instances in the process are
         * serialized.
         */
        private val ADMIT = Any()
    }

    /** Capture ids waiting per printed content, shared by the files of one import. */
    class ImportIndex(internal val waiting: MutableMap<String, MutableList<String>>)
}
