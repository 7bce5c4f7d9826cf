/*
 * Sends queued note and folder operations to the sync server and turns each server receipt into
 * local state. drain walks the pending outbox and claims each ready operation with a
 * compare-and-set. It then prepares it, uploads note versions and hands it to send; sendProtocol
 * posts the sealed envelope and passes the receipt to applyReceipt. applyReceipt either
 * acknowledges the operation, reissues it, or records a conflict through the store. On failure,
 * drain maps the error code to a stored state with a backoff time and returns the earliest retry
 * time to the caller.
 */
package com.alrerix.android.local

import android.util.Log
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.vault.VaultIds
import org.json.JSONArray
import org.json.JSONObject

// Applying server receipts, reissuing outbox operations, draining the outbox,
// uploading note versions and computing retry delays. Members used here but
// declared elsewhere in the class:
//   private fun checkActive()
//   private fun query(path: String, args: JSONObject): JSONObject
//   private fun mutation(path: String, args: JSONObject): JSONObject
//   private fun capabilities(): JSONObject?
//   fun hydrate(row: JSONObject): String
//   private fun get(remoteId: String): JSONObject
//   private fun stage(text: String): String
//   private fun prepare(operation: OutboxOperation): OutboxOperation
//   private fun sentContent(operation: OutboxOperation): String?
//   private fun send(operation: OutboxOperation)
//   private fun folderRemote(id: String): JSONObject?
//   private fun acknowledge(operation: OutboxOperation, row: JSONObject, content: String?, receipt: JSONObject): Any?
//   companion object: TASK_TYPES, errorCode(error: Throwable): String
class NotesSynchronizer(
  private val store: LocalNotesStore,
  private val isActive: () -> Boolean,
  private val now: () -> Long,
  private val jitter: () -> Long,
  private val dao: NotesDao,
) {
  /**
   * Carries the receipt's status code out of applyReceipt when an outcome cannot be settled
   * locally.
   */
  class SyncRejected(val code: String) : IllegalStateException(code)

  private var capabilities: JSONObject? = null
  /**
   * drain and the scope_changed branch clear this flag before capabilities() is next consulted.
   */
  private var capabilitiesRead = false

  // ── Protocol mutations ───────────────────────────────────────────────────

  private fun sendProtocol(operation: OutboxOperation) {
    // requireNotNull makes a protocol operation without a sealed envelope fail, so drain's catch
    // handles it.
    val envelope = requireNotNull(operation.envelope)
    val sealed = JSONObject(envelope)
    val content = sentContent(operation)
    val payload = sealed.getJSONObject("operation").optJSONObject("payload")
    if (content != null) {
      // A body reference carries its own sha256; otherwise the inline content is hashed, with
      // missing content hashed as an empty string.
      val expected =
        payload?.optJSONObject("body")?.getString("sha256")
          ?: BodyCodec.hash(payload?.getString("content") ?: "")
      // The local text must still hash to what was sealed, so the server never receives an
      // envelope that no longer matches the stored content.
      if (BodyCodec.hash(content) != expected) error("sealed_envelope_changed")
    }
    // On a retry the earlier apply may have landed with its reply lost. Asking for the operation's
    // status first means an existing receipt is reused instead of applying the operation twice.
    if (operation.attempt > 1) {
      val status = query(
        "sync:operationStatus",
        JSONObject()
          .put("dataEpoch", sealed.getLong("dataEpoch"))
          .put("operationId", operation.operationId),
      )
      if (status.has("status")) {
        applyReceipt(operation, status, content)
        return
      }
    }
    // The body is staged only when the payload refers to it by reference rather than carrying it
    // inline.
    if (content != null && payload?.has("body") == true) stage(content)
    val receipt = mutation("sync:apply", sealed)
    applyReceipt(operation, receipt, content)
  }

  private fun applyReceipt(operation: OutboxOperation, receipt: JSONObject, content: String?) {
    // A receipt for another operation is refused before any local state changes.
    if (receipt.optString("operationId") != operation.operationId) error("receipt_mismatch")
    val isNote = operation.entityType == "note"
    // A receipt without an entityId falls back to the remote id already linked to the local note
    // or folder.
    val remoteId =
      receipt.stringOrNull("entityId")
        ?: if (isNote) dao.note(operation.entityId)?.remoteId else dao.folder(operation.entityId)?.remoteId
    val structuralChange = operation.command == "archive" || operation.command == "restore"
    when (receipt.getString("status")) {
      "applied", "already_applied" -> {
        OwnSyncWrites.record(receipt.stringOrNull("cursor"))
        val resolvedId = requireNotNull(remoteId) { "receipt_mismatch" }
        if (isNote) {
          val remote = get(resolvedId).takeIf { it.has("_id") }
            ?: throw IllegalStateException("remote_unavailable")
          // Archive and restore, or an archived remote, store no content. The sent text is kept
          // only when the remote contentHash equals the receipt's; otherwise the remote body is
          // hydrated.
          val authoritativeContent =
            if (structuralChange || isArchived(remote)) null
            else if (content != null && remote.stringOrNull("contentHash") == receipt.stringOrNull("contentHash")) {
              content
            } else {
              hydrate(remote)
            }
          acknowledge(operation, remote, authoritativeContent, receipt)
        } else {
          acknowledge(
            operation,
            requireNotNull(folderRemote(resolvedId)) { "receipt_mismatch" },
            null,
            receipt,
          )
        }
      }
      "scope_changed" -> {
        // Reissuing makes sense only if the server's current scope token differs from the one
        // sealed into the envelope; an unchanged or missing token rejects the operation.
        val sent = JSONObject(requireNotNull(operation.envelope)).getString("scopeToken")
        capabilitiesRead = false
        val current = capabilities()?.optString("scopeToken")
        if (current != null && current != sent) store.reissue(operation)
        else throw SyncRejected("SCOPE_CHANGED")
      }
      "entity_trashed" -> {
        if (!isNote) throw SyncRejected("ENTITY_TRASHED")
        val resolvedId = requireNotNull(remoteId)
        val remote = get(resolvedId)
        // The trashed remote is kept as an archived conflict so the local edit is not lost.
        store.markConflict(operation, remote, hydrate(remote), "archived")
      }
      "entity_purged" -> {
        if (!isNote) throw SyncRejected("ENTITY_PURGED")
        // The entity is gone remotely, so only the local title is kept for the missing-entity
        // conflict.
        store.markConflict(
          operation,
          JSONObject().put("title", dao.note(operation.entityId)?.title),
          null,
          "missing",
        )
      }
      "conflict" -> {
        // The payload holds no key other than title. For example, {"title":"A"} or {} qualifies,
        // while {"title":"A","pinned":true} does not.
        val bodyWriteConflict =
          isNote &&
            content == null &&
            JSONObject(operation.payload).keys().asSequence().none { it != "title" }
        // Structural changes, folder operations and title-only conflicts are rebuilt against the
        // remote base instead of being shown to the user.
        if (structuralChange || !isNote || bodyWriteConflict) {
          reissue(operation, remoteId)
          if (structuralChange && isNote) store.recordState("notice", "archived_newer")
        } else {
          val resolvedId = requireNotNull(remoteId)
          val remote = get(resolvedId)
          if (!remote.has("_id")) {
            store.markConflict(
              operation,
              JSONObject().put("title", dao.note(operation.entityId)?.title),
              null,
              "missing",
            )
          } else {
            store.markConflict(
              operation,
              remote,
              hydrate(remote),
              if (isArchived(remote)) "archived" else "content",
            )
          }
        }
      }
      else -> throw SyncRejected(receipt.optString("code", "REJECTED"))
    }
  }

  /**
   * Records the remote base and reissues the operation in one durable transaction, so the new
   * operation is always built on the base it was written with.
   */
  private fun reissue(operation: OutboxOperation, remoteId: String?) {
    val remote = remoteId?.let { id -> if (operation.entityType == "note") get(id).takeIf { it.has("_id") } else folderRemote(id) }
    store.db.durable {
      remote?.let { store.recordBase(operation.entityType, operation.entityId, it) }
      store.reissue(operation)
    }
  }

  /**
   * Returns the earliest retryAt among retry_wait operations, or null when sign-in is required and
   * draining stopped.
   */
  fun drain(): Long? {
    checkActive()
    capabilitiesRead = false
    store.supersedeRejected()
    store.settleObvious()
    store.repairVaultReorders()
    // Operations that were waiting for sign-in are queued again.
    dao.pending()
      .filterNot { it.entityType in TASK_TYPES || it.entityType == "property" || VaultIds.isVault(it.entityId) }
      .filter { it.state == "auth_required" }
      .forEach { operation ->
        store.db.durable { dao.putOperation(operation.copy(state = "pending")) }
      }
    // Passes repeat while any operation made progress, so operations unblocked by an
    // acknowledgment earlier in a pass are picked up.
    var progressed = true
    while (progressed) {
      progressed = false
      for (operation in dao.pending().filterNot { it.entityType in TASK_TYPES || it.entityType == "property" || VaultIds.isVault(it.entityId) }) {
        checkActive()
        if (operation.state == "needs_resolution" || operation.state == "auth_required" || operation.state in LocalNotesStore.STOPPED) continue
        if (operation.retryAt > now()) continue
        val dependencies = JSONArray(operation.dependsOn)
        // A dependency missing from the DAO does not count as acknowledged, so its dependent stays
        // blocked.
        val dependenciesClear = (0 until dependencies.length()).all {
          dao.operation(dependencies.getString(it))?.state == "acknowledged"
        }
        if (!dependenciesClear) {
          if (operation.state != "blocked_dependency") {
            store.db.durable {
              dao.putOperation(operation.copy(state = "blocked_dependency"))
            }
          }
          continue
        }
        var current = operation
        try {
          current = current.copy(attempt = current.attempt + 1)
          // Claim the operation only if the stored copy is still the one that was read.
          val claimed = store.db.durable {
            // If another writer changed the row since it was read, nothing is sent. progressed
            // still becomes true, so the next pass reads the row again.
            if (dao.operation(operation.operationId) != operation) false else { dao.putOperation(current); true }
          }
          if (claimed) {
            current = prepare(current).copy(state = "sending", retryAt = 0)
            store.db.durable { dao.putOperation(current) }
            // Versions are uploaded before the note operation itself is sent.
            if (current.entityType == "note") uploadVersions(current.entityId)
            send(current)
          }
          progressed = true
        } catch (error: Exception) {
          Log.e("NotesSync", "Preserved operation ${current.operationId} failed", error)
          val code = errorCode(error)
          // An operation already moved to needs_resolution keeps that state.
          val latest = dao.operation(current.operationId)
          if (latest?.state == "needs_resolution") {
            store.recordState("error", code)
            continue
          }
          // Losing the active session counts as auth_required whatever the error code was.
          val nextState = when {
            code == "auth_required" || !isActive() -> "auth_required"
            code == "offline" || code == "retry_wait" -> "retry_wait"
            code == "permission_denied" -> "permission_denied"
            else -> "rejected_preserved"
          }
          // Only retry_wait waits, taking the larger of the backoff and the server's
          // retryAfterMillis; every other state gets retryAt = now().
          val delayMillis =
            if (nextState == "retry_wait") maxOf(retryDelay(current.attempt), (error as? ConvexClient.ConvexException)?.retryAfterMillis ?: 0L)
            else 0L
          store.db.durable {
            dao.putOperation(
              current.copy(
                state = nextState,
                retryAt = now() + delayMillis,
                errorCode = code,
              ),
            )
            // The note mirrors the operation's failure state.
            dao.note(current.entityId)?.let { dao.putNote(it.copy(state = nextState)) }
          }
          store.recordState("error", code)
          // Every remaining operation would need sign-in as well, so draining stops here.
          if (nextState == "auth_required") return null
        }
      }
    }
    // Upload versions still pending for any note that has local ones.
    dao.notesWithLocalVersions().forEach(::uploadVersions)
    return dao.pending()
      .filter { it.entityType !in TASK_TYPES && it.entityType != "property" && !VaultIds.isVault(it.entityId) && it.state == "retry_wait" }
      .minOfOrNull { it.retryAt }
  }

  /**
   * Uploads only unsent versions with a body whose metadata hash equals the acknowledged shadow
   * hash, in the reverse of dao.versions order. Only auth_required propagates; any other failure
   * is logged and tried again on a later drain.
   */
  private fun uploadVersions(noteId: String) {
    try {
      val note = dao.note(noteId) ?: return
      val remoteId = note.remoteId ?: return
      val acknowledged = dao.shadow("note", noteId)?.contentHash ?: return
      dao.versions(noteId)
        .filter {
          it.remoteId == null &&
            it.bodyRef != null &&
            JSONObject(it.metadata).optString("hash") == acknowledged
        }
        .reversed()
        .forEach { candidate ->
          val created =
            mutation(
              "documents:createVersion",
              JSONObject()
                .put("documentId", remoteId)
                .put("origin", candidate.origin)
                .put("bodyProtocol", 1),
            )
          store.db.durable {
            dao.putRemoteVersion(candidate.copy(remoteId = created.getString("_id")))
          }
        }
    } catch (error: Exception) {
      if (errorCode(error) == "auth_required") throw error
      Log.e("NotesSync", "Version upload deferred", error)
    }
  }

  /**
   * Doubles from 1,000 ms with the shift capped at 14, then adds jitter. For example, attempt 3
   * gives 8,000 ms, and attempt 14 or more gives 16,384,000 ms, which is under the 21,600,000 ms
   * ceiling.
   */
  private fun retryDelay(attempt: Int): Long =
    minOf(21_600_000L, 1_000L shl attempt.coerceIn(0, 14)) + jitter()

}
