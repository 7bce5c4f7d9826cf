/*
 * Runs the paid provider calls behind meeting summaries and translations so that each call can be
 * settled after a relaunch without being sent twice. Request ids are name-based UUIDs built from
 * the op id and a slot, so a repeated call gets the same id. Before each spend, the id is written
 * durably into the capture metadata (`summaryCalls.sent`, or `translateParts.sent`). If the op is
 * already `provider_pending`, the code reads the usage ledger through `lookup` and does not call
 * `paid` again. Summary call ids kept for later are confirmed through `confirm`, which updates
 * `summaryCredits` and `summaryBilling`.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.meeting.LiveTranslations
import com.alrerix.android.net.ApiClient
import java.util.UUID
import java.util.concurrent.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The three function parameters do all network work: `paid` sends a spending request under a
 * request id, `lookup` reads a ledger row by path, and `confirm` posts a delivery confirmation.
 */
class CaptureUiRepository(
    private val context: Context,
    private val local: LocalCaptureUiStore,
    private val runtime: CaptureRuntime,
    private val paid: (Context, String, String, String, String, Long?) -> String,
    private val lookup: (Context, String, String) -> String,
    private val confirm: (Context, String, String) -> String,
) {
    /** Writes a finished summary's fields and call bookkeeping into the capture metadata. */
    private fun applySummaryMeta(
        summaryRef: String,
        request: JSONObject,
        blocks: MeetingSummary.Blocks,
        partial: String?,
        keep: Boolean,
        result: MeetingSummary.Result,
        operation: CaptureOperation,
        meta: JSONObject,
    ) {
        meta.put("summaryRef", summaryRef)
        // The title is stored only when the request asked for one and the blocks actually hold
        // one.
        if (request.optBoolean("title") && blocks.title != null) {
            meta.put("summaryTitle", blocks.title)
        }
        val summaryDue = JSONObject()
        // Due keys are 1-based positions and null entries are skipped, so due `[null, "Fri"]`
        // becomes `{"2": "Fri"}`.
        blocks.due?.forEachIndexed { index, value ->
            if (value != null) summaryDue.put((index + 1).toString(), value)
        }
        meta.put("summaryDue", summaryDue)
        meta.put("summarySteps", JSONArray(blocks.nextSteps))
        // A partial result also stores the full blocks, so a later run can continue from them.
        if (partial != null) {
            meta.put("summaryPartial", partial).put("summaryBlocks", blocks.toJson())
        }
        if (partial != null && !keep) meta.remove("summaryParts")
        // A complete summary clears any earlier partial markers.
        if (partial == null) {
            meta.remove("summaryPartial")
            meta.remove("summaryParts")
            meta.remove("summaryBlocks")
        }
        // A rerun keeps the credits spent so far and a pending billing state.
        val again = request.has("again")
        // A stored value that is NaN or infinite counts as 0.0. A first run (no `again`) always
        // restarts at 0.0.
        val spent = if (again) meta.optDouble("summaryCredits", 0.0).takeIf(Double::isFinite) ?: 0.0 else 0.0
        meta.put("summaryCredits", spent)
        // `pending` survives only on a rerun whose previous state was `pending`. Every other case
        // becomes `settled`.
        val status = if (!again) "settled" else if (meta.optString("summaryBilling") == "pending") "pending" else "settled"
        meta.put("summaryBilling", status)
        val calls = summaryCalls(meta, operation.id)
        // With `keep`, earlier kept ids and `result.kept` are merged without duplicates. Without
        // it the list is emptied, so `confirmSummary` then has nothing to confirm.
        val kept = if (keep) JSONArray((calls.getJSONArray("kept").strings() + result.kept).distinct()) else JSONArray()
        calls.put("kept", kept)
        meta.put("summaryCalls", calls)
    }

    /**
     * One summary call. The request id is derived from the op, attempt and slot, so repeating the
     * same call reuses it; a second call uses the `summary-retry` prefix instead of `summary`.
     */
    private fun summaryCall(
        op: CaptureOperation,
        attempt: Int,
        slot: String,
        second: Boolean,
        system: String,
        prompt: String,
        maxTokens: Int?,
        sent: () -> Unit,
    ): MeetingSummary.Answer {
        val prefix = if (second) "summary-retry" else "summary"
        // For example, op `X`, attempt 2, slot `title` hashes `summary:X:2:title`, which always
        // gives the same UUID.
        val requestId = UUID.nameUUIDFromBytes("$prefix:${op.id}:$attempt:$slot".toByteArray()).toString()
        val payload = JSONObject()
            .put("request_id", requestId)
            .put("selection_delivery", true)
            .put("system", system)
            .put("purpose", "meeting_summary")
            .put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", prompt)))
            .put("engine", "normal")
            .put("max_tokens", maxTokens ?: 2048)
        val metadata = JSONObject(requireNotNull(local.dao.row(op.captureId)).metadata)
        // The sent list counts only when `summaryCalls` belongs to this op. Leftovers from another
        // op read as empty.
        val sentList = metadata.optJSONObject("summaryCalls")
            ?.takeIf { it.optString("op") == op.id }
            ?.optJSONArray("sent")?.strings().orEmpty()
        // The ledger is asked only when the op is pending and this exact id was recorded as sent.
        // Otherwise a fresh paid call follows.
        val receipt = if (op.state == "provider_pending" && requestId in sentList) receipt(requestId) else null
        val body = if (receipt != null) {
            // Guards against a ledger row that belongs to a different request.
            check(receipt.getString("request_id") == requestId)
            receipt.optJSONObject("response")
                ?: throw if (receipt.optString("status") in setOf("failed", "released")) ProviderFailed()
                else IllegalStateException("provider_pending")
        } else {
            // Durable intent BEFORE the spend: if the rows fail, no body leaves, and a relaunch
            // finds the id and settles by receipt.
            if (requestId !in sentList) local.db.durable {
                editSummary(op.captureId) { current ->
                    val calls = summaryCalls(current, op.id)
                    calls.getJSONArray("sent").put(requestId)
                    current.put("summaryCalls", calls)
                }
            }
            // `sent` runs after the intent is durable and just before the spend.
            sent()
            JSONObject(paid(context, "/v1/assistant/chat", payload.toString(), owner, requestId, 280L))
        }
        checkOwner()
        // A missing text becomes an empty string, and `ceiling_tokens` counts only when it is
        // positive.
        val text = (body.opt("text") as? String).orEmpty()
        val finish = body.opt("finish_reason") as? String
        val ceiling = if (body.optInt("ceiling_tokens") > 0) body.optInt("ceiling_tokens") else null
        return MeetingSummary.Answer(text, finish, ceiling, requestId)
    }

    /**
     * Confirms delivery of each kept summary call id, removes it from `kept` and adds the
     * credits of confirmed deliveries.
     */
    private fun confirmSummary(captureId: String, opId: String) {
        // Only ids kept under this same op are confirmed. A missing row or a foreign op yields an
        // empty list.
        val kept = local.dao.row(captureId)?.let { JSONObject(it.metadata).optJSONObject("summaryCalls") }
            ?.takeIf { it.optString("op") == opId }
            ?.optJSONArray("kept")?.strings().orEmpty()
        for (id in kept) {
            // A failed confirmation is logged and treated as unconfirmed. Cancellation is rethrown
            // so the coroutine can stop.
            val delivered = try {
                JSONObject(confirm(context, "/v1/ai-edit/selection/$id/delivered", owner))
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                TechLog.e("CaptureUi", "summary_delivery_unconfirmed", e)
                null
            }
            // Each id gets its own durable edit. The id leaves `kept` whether or not delivery was
            // confirmed, but credits are added only for a confirmed one.
            local.db.durable {
                editSummary(captureId) { current ->
                    current.optJSONObject("summaryCalls")
                        ?.takeIf { it.optString("op") == opId }
                        ?.let { calls -> calls.put("kept", JSONArray(calls.getJSONArray("kept").strings() - id)) }
                    if (delivered != null && delivered.optBoolean("delivery_confirmed")) {
                        val spent = (current.optDouble("summaryCredits", 0.0).takeIf(Double::isFinite) ?: 0.0)
                        // Credits accumulate, for example 1.5 already stored plus 0.5 confirmed
                        // gives 2.0.
                        current.put("summaryCredits", spent + delivered.optDouble("credits", 0.0))
                        // Any status other than `settled` on a confirmed delivery marks billing
                        // `pending`.
                        if (delivered.optString("status") != "settled") current.put("summaryBilling", "pending")
                    }
                }
            }
        }
    }

    /**
     * Translates the missing parts of the plan one call each and joins them with the parts
     * already translated.
     */
    private fun translateMeeting(op: CaptureOperation, s: String, target: String, sent: () -> Unit): String {
        val pieces = LiveTranslations.read(runtime.store.directory(op.captureId), target)
        // The plan interleaves `Done` parts (already stored pieces) with `Missing` parts that
        // still need a call.
        val plan = LiveTranslations.plan(s, pieces)
        val missing = plan.filterIsInstance<LiveTranslations.Part.Missing>()
        // A single-part plan with no stored pieces uses the op id as its request id.
        val single = plan.size == 1
            && pieces.isEmpty()
            && s.length <= 12000
        // Progress is keyed by a hash of the missing sources.
        val hash = BodyCodec.hash(missing.joinToString("\n") { it.source })
        val stored = JSONObject(requireNotNull(local.dao.row(op.captureId)).metadata).optJSONObject("translateParts")
        // A pending op with no part progress of its own may have been sent as a single call under
        // the op id, so the ledger is checked by that id first.
        if (op.state == "provider_pending" && stored?.optString("op") != op.id) {
            val receipt = receipt(op.id)
            if (receipt != null) {
                check(receipt.getString("request_id") == op.id)
                val completed = receipt.optJSONObject("response")?.getString("text")
                // A completed receipt returns its text directly, skipping the plan loop.
                if (completed != null) return completed
                throw if (receipt.optString("status") in setOf("failed", "released")) ProviderFailed()
                else IllegalStateException("provider_pending")
            }
        }
        // Marks the op provider_pending before any part is sent.
        local.db.durable {
            // The op is re-read from storage, and this fails if its row is gone.
            val current = requireNotNull(local.dao.operation(op.id))
            local.dao.putOperation(current.copy(state = "provider_pending"))
        }
        var progress = translateProgress(op, hash)
        // The loop resumes after the texts already stored. With 2 texts stored and 5 missing
        // parts, it runs indexes 2 to 4.
        for (index in progress.getJSONArray("texts").length() until missing.size) {
            val requestId = if (single) op.id
                else UUID.nameUUIDFromBytes("translate-part:${op.id}:$hash:$index".toByteArray()).toString()
            val payload = JSONObject()
                .put("request_id", requestId)
                .put("text", if (single) s else missing[index].source)
                .put("target_language", target)
                .put("idempotency_key", requestId)
            // A receipt is looked up only for the index recorded as sent, since that is the one
            // call that may have been spent without its answer being saved.
            val recorded = if (progress.optInt("sent", -1) == index) receipt(requestId) else null
            val body = if (recorded != null) {
                check(recorded.getString("request_id") == requestId)
                recorded.optJSONObject("response")
                    ?: throw if (recorded.optString("status") in setOf("failed", "released")) ProviderFailed()
                    else IllegalStateException("provider_pending")
            } else {
                // Durable intent: a relaunch before the 200 finds `sent = index` and settles by
                // receipt
                progress.put("sent", index)
                saveTranslateProgress(op, progress)
                sent()
                JSONObject(paid(context, "/v1/translate", payload.toString(), owner, requestId, null))
            }
            checkOwner()
            val translated = body.getString("text")
            // A blank translation fails the op, and progress for this index is not advanced.
            if (translated.isBlank()) throw ProviderFailed()
            // Progress is re-read from storage, the text is appended and `sent` is cleared. Each
            // finished part is saved before the next one starts.
            progress = translateProgress(op, hash)
            progress.getJSONArray("texts").put(translated)
            progress.remove("sent")
            saveTranslateProgress(op, progress)
        }
        val texts = progress.getJSONArray("texts")
        // `cursor` consumes the stored texts in the order of the `Missing` parts. For plan `[Done
        // a, Missing b, Missing c]`, `b` takes `texts[0]` and `c` takes `texts[1]`.
        var cursor = 0
        return LiveTranslations.join(plan.map {
            when (it) { is LiveTranslations.Part.Done -> it.text; is LiveTranslations.Part.Missing -> texts.getString(cursor++) }
        })
    }

    /** The current translate progress, discarded when its plan fingerprint differs. */
    private fun translateProgress(op: CaptureOperation, hash: String): JSONObject {
        val meta = JSONObject(requireNotNull(local.dao.row(op.captureId)).metadata)
        // Progress counts only when both the op id and the plan hash match. Otherwise a fresh
        // object with empty `texts` is returned.
        return meta.optJSONObject("translateParts")
            ?.takeIf { it.optString("op") == op.id && it.optString("plan") == hash }
            ?: JSONObject().put("op", op.id).put("plan", hash).put("texts", JSONArray())
    }

    private fun saveTranslateProgress(op: CaptureOperation, progress: JSONObject) = local.db.durable {
        // Only `translateParts` is replaced. The other metadata keys in the row are kept.
        local.edit(op.captureId) { row ->
            row.copy(metadata = JSONObject(row.metadata).put("translateParts", progress).toString())
        }
    }

    /** A recorded operation's ledger row, or null when the lookup is 404. */
    private fun receipt(requestId: String): JSONObject? = try {
        JSONObject(lookup(context, "/v1/usage/operations/$requestId", owner))
    } catch (error: ApiClient.ApiException) {
        // Only a 404 means "no ledger row". Any other API error propagates to the caller.
        if (error.code == 404) null else throw error
    }

    /** Whether a `sending` op has a link chunk without a job whose issue is `link_cut`. */
    private fun cutWhileAsking(op: CaptureOperation, session: CaptureSession): Boolean =
        op.state == "sending" && session.chunks.any {
            // The issue is matched by its exact message text `link_cut`.
            LinkSource.isLink(it) && it.jobId == null && it.issue?.message == "link_cut"
        }

    // Projects the capture, then configures it only while none of its chunks has a job.
    private fun configureAfterProject(id: String, data: JSONObject) {
        project(listOf(runtime.store.get(id)))
        // The store is read again after projecting, so the job check sees the projected state.
        val snapshot = runtime.store.get(id)
        if (snapshot.chunks.none { it.jobId != null }) {
            configure(
                id,
                language = data.optString("language").ifBlank { null },
                diarization = data.optBoolean("diarization"),
                speakers = SpeakerCount.read(data),
            )
        }
    }

}
