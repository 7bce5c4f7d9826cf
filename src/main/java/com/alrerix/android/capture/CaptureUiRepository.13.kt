/*
 * Runs the local background work for notes. One pass sends queued delivery operations and sorts
 * each failure into a retry, pending-delivery or preserved state. The reading methods turn a
 * note's text into spoken audio, fetched one piece at a time and stored under the capture store
 * root. Every state change is written inside local.db.durable, so queue rows and note metadata
 * survive a restart. A reading goes startReading, then readingPiece for each index, with readingAt
 * and readingStopped recording progress; completeReading chains the first two.
 */
package com.alrerix.android.capture

import android.content.Context
import android.util.Log
import com.alrerix.android.editor.NoteInsertChannel
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.ClientFailure
import com.alrerix.android.net.TtsChunking
import com.alrerix.android.net.TtsLanguage
import java.io.File
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

class CaptureUiRepository internal constructor(
    private val context: Context,
    private val local: LocalCaptureUiStore,
    private val runtime: CaptureRuntime,
    private val paid: (Context, String, String, String, String, Long?) -> String,
    private val wake: () -> Unit,
) {
    /**
     * Lock held by deliverPass for its whole run, so only one pass per repository walks the queue
     * at a time.
     */
    private val deliveries = Any()

    /**
     * Returns true when at least one item was put back for another try (a fold requeue or
     * retry_wait), which tells the caller another pass is worthwhile; note ids that need folding
     * are collected in toFold.
     */
    private fun deliverPass(toFold: MutableSet<String>, tried: MutableSet<String>): Boolean =
        synchronized(deliveries) {
            var posted = false
            // Stops before touching the queue when active() is false; inside the loop the same
            // check returns whatever has been posted so far.
            if (!active()) return false
            for (candidate in local.dao.deliveries()) {
                if (!active()) return posted
                // Re-reads each operation by id because the delivery listing can be stale; rows
                // gone since the listing are skipped.
                val work = local.dao.operation(candidate.id) ?: continue
                // "sending" is included so an item left mid-send by an interrupted pass is sent
                // again.
                if (work.state !in listOf("pending", "retry_wait", "sending", "delivery_pending")) continue
                // This check sits outside the try, so a row with another owner or a payload that
                // no longer matches its hash ends the whole pass with IllegalStateException
                // instead of being marked.
                check(work.owner == owner && BodyCodec.hash(work.payload) == work.payloadHash)
                try {
                    // The sending mark is committed before the network call, so a crash during
                    // deliver leaves the row in "sending", which the state filter above picks up
                    // again.
                    local.db.durable {
                        local.dao.putOperation(work.copy(state = "sending", error = null))
                    }
                    local.acknowledge(
                        work.id,
                        deliver(work.captureId, JSONObject(work.payload), tried),
                    )
                } catch (stop: CancellationException) {
                    // Rethrown first so cancellation never falls into the general Exception branch
                    // and gets recorded as a delivery failure.
                    throw stop
                } catch (moved: NoteInsertChannel.FoldNeeded) {
                    // Return the item to the queue, keeping its error mark.
                    toFold += moved.noteId
                    local.db.durable {
                        local.dao.putOperation(
                            requireNotNull(local.dao.operation(work.id)).copy(state = "pending"),
                        )
                    }
                    posted = true
                } catch (failedPost: Exception) {
                    Log.e("CaptureUi", "Delivery preserved", failedPost)
                    // Re-read after the failure so a cancelled_preserved state written while the
                    // send was running is kept, not overwritten.
                    val current = requireNotNull(local.dao.operation(work.id))
                    // For example, an exception whose message is "delivery_pending" becomes
                    // delivery_pending, but an EditorOpening with that same message becomes
                    // retry_wait, as does any other failure.
                    val next =
                        when {
                            current.state == "cancelled_preserved" -> current.state
                            failedPost.message == "delivery_pending" &&
                                failedPost !is NoteInsertChannel.EditorOpening -> "delivery_pending"

                            else -> "retry_wait"
                        }
                    // The error records "auth" when active() has turned false by the time of the
                    // failure, and "processing" otherwise.
                    local.db.durable {
                        local.dao.putOperation(
                            current.copy(
                                state = next,
                                error = if (active()) "processing" else "auth",
                            ),
                        )
                    }
                    // Only the first failure of a work item is reported: this
                    // branch re-runs on every retry.
                    if (work.error == null &&
                        next != "cancelled_preserved" &&
                        failedPost !is NoteInsertChannel.EditorOpening
                    ) {
                        ClientFailure.track(
                            context,
                            ClientFailure.flow(local.dao.row(work.captureId)?.kind),
                            "save",
                            if (active()) "delivery" else "auth",
                        )
                    }
                    // delivery_pending and preserved items leave posted unchanged, so they do not
                    // prompt another pass.
                    if (next == "retry_wait") posted = true
                }
            }
            posted
        }

    /**
     * Resolves listed speechParts under the store root, or falls back to the single speechFile
     * when the metadata has no list; if any listed file is missing, the result is empty rather
     * than partial.
     */
    fun speechFiles(id: String): List<File> {
        checkOwner()
        val row = requireNotNull(local.dao.row(id))
        val listed =
            JSONObject(row.metadata).optJSONArray("speechParts")
                ?: return listOfNotNull(speechFile(id))
        return List(listed.length()) { i ->
            val name = listed.getString(i)
            // Rejects any entry that is not a bare file name (for "a/b.audio" the name is
            // "b.audio"), so every resolved file sits directly under the store root.
            require(File(name).name == name)
            File(runtime.store.root, name)
        }.takeIf { it.all(File::isFile) } ?: emptyList()
    }

    private fun readingText(op: CaptureOperation): String =
        local.text(JSONObject(op.payload).getString("textRef"))

    /**
     * Pieces are recomputed from the text on every call, and piece indexes match the files on disk
     * only while the text splits the same way.
     */
    private fun readingPieces(op: CaptureOperation): List<String> =
        TtsChunking.progressive(readingText(op))

    /**
     * Naming by operation and index lets a resumed reading detect pieces already on disk and skip
     * fetching them.
     */
    private fun speechPiece(operationId: String, index: Int) = File(
        runtime.store.root,
        "speech-$operationId-$index.audio",
    )

    // Resumes the newest open speech operation of the note and returns its
    // piece count and start position; null when there is none.
    fun startReading(captureId: String): ReadingPlan? {
        checkOwner()
        val intents =
            local.dao
                .operations(captureId)
                .lastOrNull {
                    it.command == "speech" &&
                        it.state !in setOf("acknowledged", "cancelled_preserved")
                }
                ?: return null
        val pieces = readingPieces(intents)
        check(pieces.isNotEmpty())
        // Only paused, failed and retry_wait are reopened to pending with the error cleared; other
        // states are left as they are.
        local.db.durable {
            local.dao.operation(intents.id)?.takeIf {
                it.state in setOf("paused", "failed", "retry_wait")
            }?.let { local.dao.putOperation(it.copy(state = "pending", error = null)) }
        }
        val row = requireNotNull(local.dao.row(captureId))
        return ReadingPlan(
            intents.id,
            pieces.size,
            JSONObject(row.metadata).optInt("speechAt").takeIf { it in 1 until pieces.size - 1 } ?: 0,
        )
    }

    fun readingPiece(operationId: String, index: Int): File {
        checkOwner()
        val intents = requireNotNull(local.dao.operation(operationId))
        val pieces = readingPieces(intents)
        val file = speechPiece(operationId, index)
        // A zero-length file counts as missing, so a truncated download is fetched again.
        if (!file.isFile || file.length() == 0L) {
            try {
                // Same request id for the same piece on every attempt.
                val id = "$operationId-$index"
                val body =
                    JSONObject()
                        .put("request_id", id)
                        .put("text", pieces[index])
                        .put(
                            "language",
                            TtsLanguage.infer(
                                readingText(intents).trim(),
                            ),
                        )
                val response = paid(context, "/v1/tts", body.toString(), owner, id, null)
                val audioUrl = JSONObject(response).getString("audio_url")
                // The owner is checked again after the paid call and before the audio is written.
                checkOwner()
                saveSpeech(audioUrl, file)
            } catch (moved: Exception) {
                if (moved is CancellationException) throw moved
                local.db.durable {
                    local.dao.operation(operationId)?.let {
                        local.dao.putOperation(
                            it.copy(
                                state = "failed",
                                error =
                                    when {
                                        // The error is chosen in order: credits, HTTP 413, refused
                                        // text, then processing; reviveReadings later reopens only
                                        // text_too_long and processing.
                                        moved.noCredits() -> "no_credits"
                                        moved is ApiClient.ApiException && moved.code == 413 ->
                                            "text_too_long"

                                        refusedText("speech", moved) -> "text_refused"

                                        else -> "processing"
                                    },
                            ),
                        )
                    }
                }
                // Rethrown after the failed state is committed, so the caller sees the original
                // exception.
                throw moved
            }
        }
        // Until every piece is on disk, the operation stays open.
        val all = pieces.indices.map { speechPiece(operationId, it) }
        // Returns early while other pieces are still missing; only the call that finds every piece
        // on disk writes the result.
        if (all.any { !it.isFile || it.length() == 0L }) return file
        // All pieces present: record them on the note and save the result in
        // one transaction.
        val result = JSONObject().put("audio", all.first().name).put("bytes", all.first().length()).toString()
        local.db.durable {
            local.edit(intents.captureId) {
                JSONObject(it.metadata)
                    .put("speech", all.first().name)
                    .put("speechParts", JSONArray(all.map(File::getName)))
                    .toString()
                    .let { json ->
                        it.copy(
                            metadata = json,
                        )
                    }
            }
            local.dao.operation(operationId)?.let {
                // Acknowledged or preserved operations keep their state, though the note metadata
                // above is still updated.
                if (it.state !in setOf("acknowledged", "cancelled_preserved")) {
                    local.dao.putOperation(
                        it.copy(
                            state = "result_saved",
                            result = result,
                            error = null,
                        ),
                    )
                }
            }
        }
        // Called after the transaction, once the result and metadata are committed.
        wake()
        return file
    }

    // Failed readings with a recoverable error go back to paused, so the next
    // visit resumes them.
    private fun reviveReadings() {
        local.db.durable {
            local.dao
                .failedReadings()
                .filter {
                    // Only this owner's failures are revived; other error values stay failed.
                    it.owner == owner &&
                        it.error in setOf("text_too_long", "processing")
                }.forEach { local.dao.putOperation(it.copy(state = "paused", error = null)) }
        }
    }

    // Failed text operations whose text is blank are closed as "no_text".
    private fun closeFailedWithoutText() {
        local.db.durable {
            local.dao.allOperations()
                .filter { it.owner == owner && it.command in OVER_TEXT && it.state == "failed" }
                .forEach { row ->
                    val ref =
                        runCatching { JSONObject(row.payload).optString("textRef") }.getOrNull()
                            ?: return@forEach
                    if (ref.isBlank()) return@forEach
                    // Text that cannot be loaded also leaves the row failed.
                    val text = runCatching { local.text(ref) }.getOrNull() ?: return@forEach
                    if (text.isBlank()) {
                        // Acknowledged is treated as a closed state by the open-state filters in
                        // startReading and readingPiece.
                        local.dao.putOperation(
                            row.copy(
                                state = "acknowledged",
                                result = "no_text",
                                error = null,
                            ),
                        )
                    }
                }
        }
    }

    // Where the reader left off, remembered per note.
    fun readingAt(captureId: String, index: Int) {
        // Overwrites any earlier position; startReading discards values outside its resume range.
        local.db.durable {
            local.edit(captureId) {
                it.copy(
                    metadata =
                        JSONObject(it.metadata).put("speechAt", index).toString(),
                )
            }
        }
    }

    // Pauses the reading only while it is still pending.
    fun readingStopped(operationId: String) =
        local.db.durable {
            // Paused, failed or finished operations are left unchanged, so a later stop cannot
            // undo a saved result.
            local.dao.operation(operationId)?.takeIf { it.state == "pending" }
                ?.let { local.dao.putOperation(it.copy(state = "paused")) }
        }

    // Synthesizes every piece of the note's current reading in one call.
    fun completeReading(captureId: String) {
        val plan = startReading(captureId) ?: return
        // Pieces are fetched in order; a failure in readingPiece marks the operation failed and
        // throws, which stops the loop before the later pieces are fetched.
        repeat(plan.pieces) { readingPiece(plan.operationId, it) }
    }

}
