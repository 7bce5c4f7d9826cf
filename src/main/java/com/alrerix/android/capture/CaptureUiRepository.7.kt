/*
 * Runs one queued capture operation (transcribe, translate, summary or link) through its provider
 * call and records the outcome in the local store for this owner. Each operation moves from its
 * stored state to "sending" or "provider_pending", then to an acknowledged receipt, to
 * "cancelled_preserved", or to a failure state. The operation is re-read from the database after
 * each long step so that a cancellation arriving mid-call is respected. send returns true only
 * when the operation was left in "retry_wait" or "provider_pending"; every other outcome,
 * including success, returns false.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.CaptureUiDatabase
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.TranscriptionCancelled
import com.alrerix.android.net.TranscriptionJobExpired
import com.alrerix.android.net.UsageEvents
import com.alrerix.android.ui.InAppNotices
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The injected functions carry out the work: transcribe for audio, paid for billed HTTP requests
 * (path, body, owner, request id), wake after a delivery, and liveOwns for the live dictation
 * check.
 */
class CaptureUiRepository(
    context: Context,
    owner: String,
    runtime: CaptureRuntime? = null,
    private val transcribe: (Context, String) -> Unit,
    private val paid: (Context, String, String, String?, String?, Long?) -> String,
    private val wake: () -> Unit,
    private val liveOwns: (String) -> Boolean,
) {

    /**
     * Only the application context is kept, so the repository never holds on to an activity.
     */
    private val context: Context = context.applicationContext
    private val local = LocalCaptureUiStore(CaptureUiDatabase.get(this.context), owner)
    /**
     * Without an injected runtime, one is built over the same owner and local store, so captures
     * and operation rows share the same view.
     */
    private val runtime = runtime ?: CaptureRuntime(this.context, owner, local)
    /**
     * Holds the ids of operations that paused because their source text was not ready yet. It is
     * synchronized because send can run on several threads.
     */
    private val waitedForText = java.util.Collections.synchronizedSet(mutableSetOf<String>())

    private fun send(operationId: String): Boolean {
        val operation = requireNotNull(local.dao.operation(operationId))
        // A result saved earlier is checked against its receipt before acknowledging. Speech
        // compares the audio file length with the recorded byte count; other commands re-hash the
        // stored text and compare it with textHash. A mismatch throws, because this check sits
        // outside the try.
        if (operation.state == "result_saved") {
            val receipt = requireNotNull(operation.receipt)
            requireNotNull(local.dao.row(operation.captureId))
            val json = JSONObject(receipt)
            if (operation.command == "speech") {
                check(File(runtime.store.root, json.getString("audio")).length() == json.getLong("bytes"))
            } else {
                check(BodyCodec.hash(local.text(json.getString("textHash"))) == json.getString("textHash"))
            }
            if (operation.command == "summary") confirmSummary(operation.captureId, operation.id)
            local.acknowledge(operation.id, receipt)
            return false
        }
        // These early exits leave the row untouched, so a later pass can pick it up again.
        if (operation.state !in RUNNABLE) return false
        if (operation.command == "deliver") return false
        if (operation.command == "speech") return false
        if (operation.command == "transcribe" && stillRecording(operation.captureId)) return false
        // The owner and payload-hash checks also sit outside the try. A tampered or foreign
        // payload throws to the caller instead of being marked as failed.
        check(operation.owner == owner)
        check(BodyCodec.hash(operation.payload) == operation.payloadHash)
        val json = JSONObject(operation.payload)
        // Matters only when the operation was already "provider_pending". In that case an
        // ApiException raised before any new request was started is not treated as terminal.
        var requestStarted = false
        return try {
            // An operation whose capture sits in the trash is cancelled before it is sent
            if (operation.state != "provider_pending") {
                val trashedRow = local.dao.row(operation.captureId)?.takeIf { it.trashed }
                if (trashedRow != null) {
                    // The cancelled state and the delivery of the original are written in one
                    // durable block, so neither can persist without the other.
                    local.db.durable {
                        local.dao.putOperation(
                            operation.copy(
                                state = "cancelled_preserved",
                                receipt = "trashed",
                                error = null,
                            ),
                        )
                        deliverOriginal(operation, json)
                    }
                    TechLog.i("CaptureUi", "Operation canceled, its recording is in the trash: ${operation.command}")
                    return false
                }
            }
            val source = if (operation.command in OVER_TEXT) {
                val text = sourceText(operation, json)
                if (text == null) {
                    // Returning false here keeps the row runnable, so the operation is not marked
                    // for a retry wait.
                    waitedForText.add(operation.id)
                    return false
                }
                text
            } else ""
            // An operation over text has nothing to work on when the capture has no text
            if (operation.command in OVER_TEXT && source.isBlank()) {
                local.acknowledge(operation.id, "no_text")
                TechLog.i("CaptureUi", "Operation closed, its capture has no text: ${operation.command}")
                return false
            }
            // "provider_pending" is kept as it is so that the translate branch below resumes from
            // a receipt instead of sending again.
            local.db.durable {
                local.dao.putOperation(
                    operation.copy(
                        state = if (operation.state == "provider_pending") {
                            operation.state
                        } else {
                            "sending"
                        },
                        error = null,
                    ),
                )
            }
            val response = when (operation.command) {
                "transcribe" -> {
                    // An unsettled live stream throws an IOException into the catch below, which
                    // normally leaves the operation waiting for a retry.
                    if (!LiveMeetingStream.awaitSettled(operation.captureId, 0L)) throw IOException("live_settling")
                    if (!LiveDictation.awaitSettled(chunkIds(operation.captureId), 0L, liveOwns)) {
                        throw IOException("live_settling")
                    }
                    // A capture cut in the meantime is not transcribed
                    if (cutWhileAsking(operation, runtime.store.get(operation.captureId))) {
                        throw LinkSource.Unavailable("cut")
                    }
                    transcribe(context, operation.captureId)
                    project(listOf(runtime.store.get(operation.captureId)))
                    checkOwner()
                    // The row is re-read because a cancel may have landed while transcribe ran. A
                    // cancelled row skips the follow-up steps and cancels the capture in the
                    // store.
                    val targetTranscribe = local.dao.operation(operation.id)
                    if (targetTranscribe?.state != "cancelled_preserved") {
                        afterTranscribe(operation.captureId, operation.id, json)
                        countSilentFile(operation.captureId)
                    } else runtime.store.cancel(operation.captureId, owner)
                    // The receipt stores the row's textRef under textHash, which is the value the
                    // result_saved check re-hashes on a later pass.
                    JSONObject().put("textHash", local.dao.row(operation.captureId)?.textRef).toString()
                }
                "translate" -> {
                    val meetingTarget = requireNotNull(local.dao.row(operation.captureId))
                    val body = JSONObject().put("request_id", operation.id)
                    val localText = if (meetingTarget.kind == "MEETING") {
                        translateMeeting(operation, source, json.getString("target")) { requestStarted = true }
                    } else null
                    val decoded = localText?.let { JSONObject().put("text", it) } ?: run {
                        // Failing here throws an IllegalStateException with the message
                        // "text_too_long". The catch maps that message to "failed".
                        check(source.length <= 12_000) { "text_too_long" }
                        body.put("text", source).put("target_language", json.getString("target"))
                            .put("idempotency_key", operation.id)
                        local.db.durable {
                            // "provider_pending" is persisted before the paid call, so a crash
                            // mid-request leaves a row that the next pass resumes with the same
                            // idempotency key.
                            local.dao.putOperation(operation.copy(state = "provider_pending"))
                        }
                        // A request already pending is resumed from its receipt when one exists
                        if (operation.state == "provider_pending") {
                            val resolved = receipt(operation.id)
                            if (resolved == null) {
                                requestStarted = true
                                JSONObject(paid(context, "/v1/translate", body.toString(), owner, operation.id, null))
                            } else {
                                check(resolved.getString("request_id") == operation.id)
                                // If no response is stored yet and the status is neither failed
                                // nor released, error("provider_pending") throws. The catch then
                                // keeps "provider_pending" because that exception is not an
                                // ApiException, and send returns true.
                                resolved.optJSONObject("response") ?: if (resolved.optString("status") in listOf("failed", "released")) {
                                    throw ProviderFailed()
                                } else error("provider_pending")
                            }
                        } else {
                            JSONObject(paid(context, "/v1/translate", body.toString(), owner, operation.id, null))
                        }
                    }
                    checkOwner()
                    val text = decoded.getString("text")
                    // A blank translation becomes ProviderFailed, so it ends as "failed" rather
                    // than delivering empty text.
                    if (text.isBlank()) throw ProviderFailed()
                    val deliveryResult = JSONObject().put("textHash", BodyCodec.hash(text)).toString()
                    local.db.durable {
                        local.deliver(text, operation, deliveryResult, runtime.store, json)
                    }
                    // wake runs only after the durable delivery has committed.
                    if (json.optBoolean("deliver")) wake()
                    deliveryResult
                }
                "summary" -> summary(operation, json, source) { requestStarted = true }
                "link" -> {
                    val url = json.getString("url")
                    // A fresh session per attempt would hand one link to two records once either creation commits alone
                    val resumed = operation.receipt?.let { JSONObject(it).optString("captureId") }?.takeIf { it.isNotBlank() }
                    val session = resumed?.let { runtime.store.get(it) }
                        ?: LinkSource.create(runtime.store, owner, url).also { session ->
                            local.db.durable {
                                local.dao.putOperation(
                                    requireNotNull(local.dao.operation(operation.id))
                                        .copy(receipt = JSONObject().put("captureId", session.id).toString()),
                                )
                            }
                        }
                    require(session.owner == owner)
                    if (cutWhileAsking(operation, session)) throw LinkSource.Unavailable("cut")
                    // Configuration is applied before transcribe runs on the session.
                    configureAfterProject(session.id, json)
                    transcribe(context, session.id)
                    project(listOf(runtime.store.get(session.id)))
                    // The capture takes the link's title when one is known
                    LinkSource.title(runtime.store, runtime.store.get(session.id))
                        ?.let { local.edit(session.id) { row -> row.copy(title = it) } }
                    // Unlike transcribe, a cancelled link skips the follow-up steps but does not
                    // cancel the capture in the store.
                    val targetLink = local.dao.operation(operation.id)
                    if (targetLink?.state != "cancelled_preserved") {
                        afterTranscribe(session.id, operation.id, json)
                        countSilentFile(session.id)
                    }
                    JSONObject().put("captureId", session.id).toString()
                }
                else -> error("unsupported_operation")
            }
            val targetFinal = local.dao.operation(operation.id)
            // The re-read state decides the outcome: a cancelled row keeps the response as its
            // receipt, while any other row is acknowledged.
            if (targetFinal?.state == "cancelled_preserved") {
                // A cancellation that arrived meanwhile keeps the result without acknowledging it
                local.db.durable {
                    local.dao.putOperation(operation.copy(state = "cancelled_preserved", receipt = response))
                }
            } else {
                local.acknowledge(operation.id, response)
            }
            false
        } catch (cancelled: CancellationException) {
            // Coroutine cancellation is rethrown before the generic Exception catch, so it never
            // becomes a stored failure.
            throw cancelled
        } catch (error: TranscriptionCancelled) {
            // A user-cancelled transcription only clears its progress and leaves the operation
            // state alone.
            TranscriptionProgress.clear(operation.captureId)
            false
        } catch (error: Exception) {
            val target = requireNotNull(local.dao.operation(operation.id))
            TechLog.e("CaptureUi", "Operation preserved: ${operation.command}", error)
            // For example, a first translate attempt that gets a 429 makes this true, so the
            // ladder below skips "provider_pending" and yields "retry_wait". A 503 leaves it
            // false, so the row stays "provider_pending".
            val audioTerminal = !(operation.state == "provider_pending" && !requestStarted) &&
                error is ApiClient.ApiException && error.code in listOf(400, 401, 402, 403, 413, 422, 429)
            val businessFailureCode = when {
                operation.command == "transcribe" -> FileFailure.code(error)
                operation.command == "link" && error is JobLost -> "job_lost"
                else -> null
            }
            // The order of these cases matters. A cancellation always wins, then final failures,
            // then a pending provider request, then a pending delivery, and retry_wait otherwise.
            val state = when {
                target.state == "cancelled_preserved" -> "cancelled_preserved"
                error is LinkSource.Unavailable || error is ProviderFailed ||
                    error is TranscriptionJobExpired ||
                    error.noCredits() ||
                    error.message == "text_too_long" ||
                    refusedText(operation.command, error) ||
                    businessFailureCode in FileFailure.FINAL || businessFailureCode == "job_lost" || businessFailureCode == "rejected" || businessFailureCode == "audio_full" -> "failed"
                target.state == "provider_pending" && !audioTerminal -> "provider_pending"
                error.message == "delivery_pending" -> "delivery_pending"
                else -> "retry_wait"
            }
            local.db.durable {
                local.markFailure(target, state, error, businessFailureCode)
            }
            // A final translate failure with deliver set still calls wake, just as a successful
            // delivery does.
            if (state == "failed" && operation.command == "translate" && json.optBoolean("deliver")) {
                wake()
            }
            if (error.noCredits()) batchOf(operation)?.let {
                UsageEvents.batchWaiting("no_credits", it)
            }
            if (state == "failed" &&
                operation.command in listOf("transcribe", "link") && active() && !InAppNotices.appShown
            ) {
                // For a link, the receipt may point at the session created by this operation, so
                // that capture is named in the notice; otherwise the operation's own capture is
                // used.
                val noticeCaptureId = local.dao.operation(operation.id)?.let { LinkSource.captureOf(it) }
                    ?: operation.captureId
                TranscriptionNotice.failed(
                    context,
                    noticeCaptureId,
                    local.dao.row(noticeCaptureId)?.title,
                    operation.command == "link",
                )
            }
            // Only these two states ask the caller to run the operation again.
            state in listOf("retry_wait", "provider_pending")
        }
    }
}
