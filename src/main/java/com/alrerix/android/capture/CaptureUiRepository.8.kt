/*
 * Persists what capture operations produce: translated text, result references, error codes for
 * failed attempts and the markdown of meeting summaries. Row metadata is a JSON string that is
 * parsed, changed in place and written back on each edit, while operations move between statuses
 * such as provider_pending, result_saved and failed. A summary first marks its operation pending
 * and loads a per-operation call record, then reuses cached parts only when the text hash matches
 * and saves each finished part as it arrives. Finally it writes the text, the row metadata and the
 * operation status in one durable block, and may queue a delivery.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.local.LocalCaptureUiStore
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.TranscriptionJobExpired
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

// This file holds part of the class CaptureUiRepository. It covers the send path,
// which saves translated and result text and records failures, and the summary path, which
// builds, stores and delivers meeting summaries.
//
// Members used here and declared elsewhere in the class:
//   fun active(): Boolean
//   private fun checkOwner()
//   private fun applySummaryMeta(textRef: String, options: JSONObject, blocks: MeetingSummary.Blocks, partial: String?, autoDeliver: Boolean, repository: CaptureUiRepository, operation: CaptureOperation, result: MeetingSummary.Result, meta: JSONObject)
//   private fun summaryCall(op: CaptureOperation, attempt: Int, slot: String, second: Boolean, system: String, prompt: String, maxTokens: Int?, sent: () -> Unit): MeetingSummary.Answer
//   private fun confirmSummary(captureId: String, opId: String)
//   private fun deliverOriginal(op: CaptureOperation, data: JSONObject)
// and top-level in this file: noCredits(e), refusedText(command, e).
class CaptureUiRepository internal constructor(
  private val context: Context,
  private val local: LocalCaptureUiStore,
  private val runtime: CaptureRuntime,
  private val wake: () -> Unit,
) {

  // Stores the translated text, marks the operation saved and, unless the session was
  // cancelled, queues a delivery of the translation.
  private fun saveTranslation(op: CaptureOperation, translated: String?, resultRef: String?, data: JSONObject) {
    // translated must not be null; a null value throws before anything is stored, so the row and
    // the operation stay unchanged.
    val translatedRef = local.putText(translated!!)
    local.edit(op.captureId) {
      val meta = JSONObject(it.metadata).put("translatedRef", translatedRef)
      meta.remove("translateParts")
      it.copy(metadata = meta.toString())
    }
    // The operation is reloaded by id rather than copied from op, so fields written since op was
    // read are kept; a missing operation throws.
    local.dao.putOperation(
      requireNotNull(local.dao.operation(op.id)).copy(status = "result_saved", resultRef = resultRef),
    )
    // Cancellation is read from the runtime's in-memory sessions; a session absent from that list
    // counts as not cancelled.
    val cancelled = runtime.store.sessions.value.any { it.id == op.captureId && it.pauseReason == PauseReason.CANCELLED }
    if (data.optBoolean("deliver") && !cancelled) {
      // data.put changes the caller's object as well as building the payload, and the key is a
      // name-based UUID of the operation id, so a repeated save yields the same key.
      local.enqueue(
        op.captureId,
        "deliver",
        data.put("translated", true).toString(),
        UUID.nameUUIDFromBytes("delivery:${op.id}".toByteArray()).toString(),
      )
    }
  }

  private fun saveResultRef(op: CaptureOperation, resultRef: String?) {
    // Only resultRef changes; status and every other field come from the stored operation, which
    // must exist.
    local.dao.putOperation(requireNotNull(local.dao.operation(op.id)).copy(resultRef = resultRef))
  }

  // Maps the failure to an error code, stores it with the new status and resets the
  // summary call record of this operation.
  private fun recordFailure(
    current: CaptureOperation,
    status: String,
    e: Exception,
    op: CaptureOperation,
    error: String?,
    data: JSONObject,
  ) {
    val dao = local.dao
    // Branches are tried in order and the first match wins: an HTTP 413 that refusedText accepts
    // for this command becomes text_too_long, while the same refusal with any other code falls
    // through to text_refused.
    val code =
      when {
        !active() -> "auth"
        e is LinkSource.Unavailable -> "link_${e.reason}"
        e is ProviderFailed -> "provider_failed"
        e is TranscriptionJobExpired -> "job_expired"
        noCredits(e) -> "no_credits"
        e.message == "text_too_long" ||
          (e is ApiClient.ApiException && e.code == 413 && refusedText(op.command, e)) -> "text_too_long"
        refusedText(op.command, e) -> "text_refused"
        // provider_pending becomes the code only when no exception-based case matched first.
        status == "provider_pending" -> "provider_pending"
        op.command == "link" && error == "job_lost" -> "link_job_lost"
        else -> error ?: "processing"
      }
    // The status and code are written onto current, not op, so the caller chooses which snapshot
    // of the operation is stored.
    dao.putOperation(current.copy(status = status, error = code))
    if (status == "failed") {
      deliverOriginal(op, data)
    }
    // The call record is touched only for summary operations whose capture row still exists and
    // whose status is not provider_pending.
    if (op.command == "summary" && status != "provider_pending" && local.dao.row(op.captureId) != null) {
      editSummary(op.captureId) { meta ->
        meta.optJSONObject("summaryCalls")?.takeIf { it.optString("op") == op.id }?.let { calls ->
          calls.put("kept", JSONArray())
          if (status == "failed" && e is ProviderFailed) {
            calls.put("attempt", calls.optInt("attempt") + 1).put("sent", JSONArray())
          }
        }
      }
    }
  }

  /**
   * Dates the summary by the capture row's creation time in the device's time zone, and falls back
   * to today when the row is gone.
   */
  private fun summaryDay(captureId: String) =
    local.dao.row(captureId)?.let { Instant.ofEpochMilli(it.createdAt).atZone(ZoneId.systemDefault()).toLocalDate() }
      ?: LocalDate.now()

  private fun editSummary(captureId: String, change: (JSONObject) -> Unit) {
    local.edit(captureId) {
      val json = JSONObject(it.metadata)
      change(json)
      it.copy(metadata = json.toString())
    }
  }

  /**
   * Returns the stored record only when it belongs to opId; otherwise a fresh one with attempt 0
   * and empty sent and kept lists, which this call does not store.
   */
  private fun summaryCalls(meta: JSONObject, opId: String): JSONObject =
    meta.optJSONObject("summaryCalls")?.takeIf { it.optString("op") == opId }
      ?: JSONObject().put("op", opId).put("attempt", 0).put("sent", JSONArray()).put("kept", JSONArray())

  private fun JSONArray.strings(): List<String> = List(length()) { getString(it) }

  private fun summary(op: CaptureOperation, data: JSONObject, text: String, sent: () -> Unit): String {
    // This hash decides whether cached parts may be reused and tags the parts saved below.
    val hash = BodyCodec.hash(text)
    // Mark the operation pending and load this operation's call record in one durable commit.
    var calls = JSONObject()
    local.db.durable {
      local.dao.putOperation(
        requireNotNull(local.dao.operation(op.id)).copy(status = "provider_pending"),
      )
      editSummary(op.captureId) {
        // calls is captured here and supplies the attempt number to every provider call; it is not
        // reloaded after parts are saved.
        calls = summaryCalls(it, op.id)
        it.put("summaryCalls", calls)
      }
    }
    // Cached parts only count when they were made from the same text.
    val cache =
      JSONObject(requireNotNull(local.dao.row(op.captureId)).metadata)
        .optJSONObject("summaryParts")
        ?.takeIf { it.optString("text") == hash }
    val cachedParts = cache?.optJSONArray("parts")
    // The list keeps the cache's length and order, with null where an entry is not an object; with
    // no usable cache it is empty.
    val parts =
      List(cachedParts?.length() ?: 0) {
        cachedParts
          ?.optJSONObject(it)
          ?.let(MeetingSummary.Blocks::fromJson)
      }
    val result =
      MeetingSummary.summarize(
        text,
        data.optBoolean("title"),
        summaryDay(op.captureId),
        parts,
        { segment ->
          MeetingSummary.Call { second, system, prompt, maxTokens ->
            summaryCall(op, calls.optInt("attempt"), segment, second, system, prompt, maxTokens, sent)
          }
        },
        // Each finished part is saved together with the ids it kept.
        { _, _, kept ->
          local.db.durable {
            editSummary(op.captureId) { meta ->
              meta.put(
                "summaryParts",
                JSONObject()
                  .put("text", hash)
                  .put("parts", JSONArray(parts.map { it?.toJson() ?: JSONObject.NULL })),
              )
              val current = summaryCalls(meta, op.id)
              // New kept ids are appended to those already stored, so ids from earlier parts of
              // this operation remain.
              current.put("kept", JSONArray(current.getJSONArray("kept").strings() + kept))
              meta.put("summaryCalls", current)
            }
          }
        },
      )
    // checkOwner runs after the provider calls and before anything below is read or written.
    checkOwner()
    val stored =
      if (data.has("again")) {
        requireNotNull(local.dao.row(op.captureId))
          .let { JSONObject(it.metadata).optJSONObject("summaryBlocks") }
          ?.let(MeetingSummary.Blocks::fromJson)
      } else {
        null
      }
    // A partial result on a refresh keeps the richer of the stored and the new blocks.
    val blocks =
      if (result.blocks.partial == null || stored == null) {
        result.blocks
      } else {
        // requireNotNull throws if richer returns null, and nothing is written in that case.
        requireNotNull(MeetingSummary.richer(stored, result.blocks))
      }
    // Reference equality tells whether the new blocks won; when richer returns the stored ones,
    // overwrite is false.
    val overwrite = blocks === result.blocks
    val partial = blocks.partial
    val heading =
      context.getString(
        if (partial != null) R.string.cui_summary_partial_heading else R.string.cui_summary_heading,
      )
    val markdown =
      MeetingSummary.markdown(
        blocks,
        MeetingSummary.Labels(
          heading,
          context.getString(R.string.cui_summary_decisions),
          context.getString(R.string.cui_summary_open_questions),
          context.getString(R.string.cui_summary_next_steps),
        ),
      )
    // The text is stored before the row points at it, and the row before the operation
    // is marked saved.
    val meta = JSONObject().put("textHash", BodyCodec.hash(markdown))
    // resultRef holds the JSON of the markdown's hash, not a reference to the stored text.
    val resultRef = meta.toString()
    local.db.durable {
      val textRef = local.putText(markdown)
      editSummary(op.captureId) {
        applySummaryMeta(textRef, data, blocks, partial, overwrite, this, op, result, it)
      }
      local.dao.putOperation(
        requireNotNull(local.dao.operation(op.id)).copy(status = "result_saved", resultRef = resultRef),
      )
      val cancelled = runtime.store.sessions.value.any { it.id == op.captureId && it.pauseReason == PauseReason.CANCELLED }
      // Only a summary that was not replaced by stored blocks is delivered automatically,
      // and never for a cancelled session.
      if (data.optBoolean("autoDeliver") && !cancelled && overwrite) {
        local.enqueue(
          op.captureId,
          "deliver",
          JSONObject(data.toString()).apply {
            remove("autoDeliver")
            remove("textRef")
          }.put("summaryDelivery", true).put("aboveTranscript", true).toString(),
          UUID.nameUUIDFromBytes("summary-delivery:${op.id}".toByteArray()).toString(),
        )
      }
    }
    if (partial != null) TechLog.e("CaptureUi", "summary_partial: $partial")
    // wake runs whenever autoDeliver is set, even when a cancelled session or a kept stored
    // summary meant nothing was queued.
    if (data.optBoolean("autoDeliver")) wake()
    // confirmSummary runs only after the durable block has committed.
    confirmSummary(op.captureId, op.id)
    // The caller gets the same resultRef that was stored on the operation.
    return resultRef
  }
}
