/*
 * Confirms queued outbox operations against server state and records durable receipts for them.
 * Library commands (note pins, favorite moves, folder reorder, update, archive and restore) each
 * read the current remote state and send a mutation only if the wanted state is missing. They then
 * read the state again and throw "receipt_mismatch" if it still differs. Confirmed operations go
 * through libraryReceipt or acknowledge, which write the receipt and the acknowledged status in
 * one store.db.durable block. reconcileLegacyCreation pages remote documents for an earlier
 * capture, and matches compares a returned row with an operation's arguments field by field.
 */
package com.alrerix.android.local

import org.json.JSONArray
import org.json.JSONObject

/** Coordinates remote command receipts with the transactional local outbox. */
class NotesSynchronizer(
  private val store: LocalNotesStore,
  private val remote: NotesRemote,
  private val now: () -> Long = { System.currentTimeMillis() },
  private val dao: NotesDao = store.dao,
) {
  // Dispatches on op.command, and every branch returns after writing its receipt. Any command
  // other than pin, pinMove or reorder falls through to the folder path at the end. Skipping the
  // mutation when the state already holds lets a retried operation be acknowledged without
  // changing the server twice.
  private fun sendLibraryOperation(op: OutboxOperation, args: JSONObject) {
    if (op.command == "pin") {
      val noteId = args.getString("id")
      // Note favorites use the same prefixed key as favoriteKey: note "n1" becomes
      // "entity:note:n1", while other ids stay as they are.
      val id = if (op.entityType == "note") "entity:note:$noteId" else noteId
      val pinned = args.getBoolean("pinned")
      checkActive()
      val current = remote.preferences()
      val currentFavorites = current?.optJSONArray("favoriteFolderIds") ?: JSONArray()
      val currentFavoriteArray = List(currentFavorites.length(), currentFavorites::getString)
      val entry = currentFavoriteArray.contains(id)
      var finalFavoriteIds = currentFavoriteArray
      // The mutation is sent only when membership differs from the wanted flag. Its returned
      // favoriteIds replace the list read earlier, so the check below tests the state after the
      // mutation.
      if (entry != pinned) {
        val updatedPreferences =
          mutation(
            "userPreferences:applyFavoriteOps",
            JSONObject().put(
              "ops",
              JSONArray().put(
                JSONObject().put("type", if (pinned) "add" else "remove").put("id", id),
              ),
            ),
          )
        val updatedFavorites = updatedPreferences.getJSONArray("favoriteIds")
        finalFavoriteIds = List(updatedFavorites.length(), updatedFavorites::getString)
      }
      if (finalFavoriteIds.contains(id) != pinned) throw IllegalStateException("receipt_mismatch")
      // The receipt's "_id" is the raw note id, not the prefixed key, because libraryReceipt
      // stores "_id" as the receipt entity.
      libraryReceipt(op, JSONObject().put("_id", noteId).put("pinned", pinned))
      return
    }

    if (op.command == "pinMove") {
      val firstId = favoriteKey(op.entityType, args.getString("id"))
      val secondId = favoriteKey(args.getString("targetType"), args.getString("targetId"))
      // An edge of "after" gives 1 and any other value gives -1; isPlaced then requires the moved
      // id to sit at the target's index plus this offset.
      val direction = if (args.getString("edge") == "after") 1 else -1

      checkActive()
      val current = remote.preferences()
      val currentOrder = current?.optJSONArray("favoriteFolderIds") ?: JSONArray()
      var order = List(currentOrder.length(), currentOrder::getString)
      if (!isPlaced(firstId, secondId, direction, order)) {
        val updatedPreferences =
          mutation(
            "userPreferences:applyFavoriteOps",
            JSONObject()
              .put(
                "ops",
                JSONArray().put(
                  JSONObject()
                    .put("type", "move")
                    .put("id", firstId)
                    .put("targetId", secondId)
                    .put("edge", args.getString("edge")),
                ),
              ),
          )
        val updatedOrder = updatedPreferences.getJSONArray("favoriteIds")
        order = List(updatedOrder.length(), updatedOrder::getString)
      }
      if (!isPlaced(firstId, secondId, direction, order)) {
        throw IllegalStateException("receipt_mismatch")
      }
      // The receipt carries the whole confirmed favorite order, not just the moved entry.
      libraryReceipt(op, JSONObject().put("_id", args.getString("id")).put("favoriteIds", JSONArray(order)))
      return
    }

    if (op.command == "reorder") {
      val orderedId = args.getJSONArray("orderedIds")
      // A reorder needs the local folder and its remote id; requireNotNull throws
      // IllegalArgumentException if either is missing. Top-level folders are ordered under the
      // "root" bucket.
      val folder = requireNotNull(dao.folder(op.entityId))
      val folderId = requireNotNull(folder.remoteId)
      val currentRemote = requireNotNull(folderRemote(folderId))
      val parentId = stringOrNull(currentRemote, "parentId") ?: "root"
      // isConfirmed compares serialized JSON, so the ids and their order must match exactly.
      if (!isConfirmed(parentId, orderedId)) mutation("folders:reorder", args)
      if (!isConfirmed(parentId, orderedId)) throw IllegalStateException("receipt_mismatch")
      libraryReceipt(op, JSONObject().put("_id", folder.remoteId).put("orderedIds", orderedId))
      return
    }

    val folderId = args.getString("id")
    val shouldArchive = op.command == "archive"
    // From here the commands are update, archive, and any other command, which counts as a restore
    // because shouldArchive is false.
    var folder = folderRemote(folderId) ?: throw IllegalArgumentException("folder_unavailable")
    if (op.command == "update") {
      if (!matchesFolder(args, folder)) mutation("folders:update", args)
      // The folder is read again whether or not a mutation was sent, so the check uses the
      // server's current row.
      folder = requireNotNull(folderRemote(folderId))
      if (!matchesFolder(args, folder)) throw IllegalStateException("receipt_mismatch")
      acknowledge(op, folder, null)
      return
    }

    if (isArchived(folder) != shouldArchive) {
      mutation(if (shouldArchive) "folders:remove" else "folders:restore", args)
    }

    folder = requireNotNull(folderRemote(folderId))
    if (isArchived(folder) != shouldArchive) throw IllegalStateException("receipt_mismatch")

    // "_folders" in the payload lists local ids of descendant folders. Each one must reach the
    // same archived state on the server before the receipt is written. An empty array skips this
    // check.
    val descendants = JSONObject(op.payload).getJSONArray("_folders")
    for (index in 0 until descendants.length()) {
      val descendant = requireNotNull(requireNotNull(dao.folder(descendants.getString(index))).remoteId)
      val serverDescendant = requireNotNull(folderRemote(descendant))
      if (isArchived(serverDescendant) != shouldArchive) {
        throw IllegalStateException("receipt_mismatch")
      }
    }
    libraryReceipt(op, folder)
  }

  private fun favoriteKey(type: String?, id: String): String =
    if (type == "note") "entity:note:$id" else id

  // An entry missing from the order counts as already placed.
  private fun isPlaced(id: String, targetId: String, offset: Int, order: List<String>): Boolean {
    val index = order.indexOf(id)
    val targetIndex = order.indexOf(targetId)
    // Example: with order [a, b, c], id c, target b and offset 1, index 2 equals 1 + 1, so c is
    // placed. With offset -1, c would need index 0.
    return index < 0 || targetIndex < 0 || index == targetIndex + offset
  }

  private fun matchesFolder(args: JSONObject, current: JSONObject): Boolean {
    // An archived folder never matches, so an update aimed at one ends in receipt_mismatch.
    if (isArchived(current)) return false
    for (key in listOf("name", "parentId")) {
      // Only keys present in args are compared; a key left out of args is not checked.
      if (
        args.has(key) &&
          stringOrNull(args, key) != stringOrNull(current, key)
      ) return false
    }
    return true
  }

  // Stores the receipt, marks the operation acknowledged with its retry fields cleared, and marks
  // notes whose tailOperationId is this operation as synced.
  private fun libraryReceipt(op: OutboxOperation, row: JSONObject) {
    store.db.durable {
      dao.putReceipt(OperationReceipt(store.scope, op.operationId, row.toString(), row.getString("_id"), op.baseHash, op.sequence, now()))
      dao.putOperation(op.copy(status = "acknowledged", nextAttemptAt = 0L, lastError = null))
      dao.notes().filter { it.tailOperationId == op.operationId }.forEach {
        dao.putNote(it.copy(sequence = it.sequence, syncStatus = "synced"))
      }
    }
  }

  // Returns false when the payload has no legacyCaptureKey, or when no unarchived or archived
  // document carries it. Pages hold 8 items, and the first cursor is JSON null.
  private fun reconcileLegacyCreation(operation: OutboxOperation, args: JSONObject): Boolean {
    val key = stringOrNull(JSONObject(operation.payload), "legacyCaptureKey") ?: return false
    listOf(false, true).forEach { archived ->
      val seen = mutableSetOf<String?>()
      var cursor: String? = null
      while (true) {
        val response = query(
          "documents:listPage",
          JSONObject()
          .put("bodyProtocol", 1)
          .put("archived", archived)
          .put("paginationOpts", JSONObject().put("cursor", cursor ?: JSONObject.NULL).put("numItems", 8)),
        )
        val page = response.getJSONArray("page")
        for (index in 0 until page.length()) {
          val row = page.getJSONObject(index)
          // The first row with the key decides the outcome: it is either acknowledged or causes
          // receipt_mismatch, and later rows are never examined.
          if (row.optString("captureRequestId") != key) continue
          val body = hydrate(row)
          // The hash is recomputed from the hydrated body and written into the row, so the
          // comparison and the stored receipt use the hash of the actual content.
          row.put("contentHash", BodyCodec.hash(body))
          if (!isArchived(row) && row.getString("contentHash") == JSONObject(requireNotNull(operation.envelope)).getString("contentHash") && row.optString("title") == args.optString("title") && row.optString("source") == args.optString("source")) {
            acknowledge(operation, row, body)
            return true
          }
          throw IllegalStateException("receipt_mismatch")
        }
        if (response.getBoolean("isDone")) break
        cursor = response.getString("continueCursor")
        // A cursor seen before means the paging would loop, so it fails with "repeated_page"
        // instead.
        if (!seen.add(cursor)) throw IllegalStateException("repeated_page")
      }
    }
    return false
  }

  // Returns true only for an existing, unarchived row whose fields equal every field that args
  // sets. A create additionally needs captureRequestId to equal the operationId.
  private fun matches(operation: OutboxOperation, args: JSONObject, row: JSONObject): Boolean {
    if (stringOrNull(row, "_id") == null || isArchived(row)) return false
    if (operation.command == "create" && row.optString("captureRequestId") != operation.operationId) return false
    if (args.has("content") && stringOrNull(row, "contentHash") != stringOrNull(JSONObject(requireNotNull(operation.envelope)), "contentHash")) return false
    for (key in listOf("tags", "propertyFields")) if (args.has(key) && !jsonSame(args.opt(key), row.opt(key))) return false
    val mediaSizes = args.optJSONObject("mediaSizes")
    if (mediaSizes != null) {
      val current = row.optJSONObject("mediaSizes") ?: return false
      if (mediaSizes.keys().asSequence().toSet() != current.keys().asSequence().toSet()) return false
      // mediaSizes need identical key sets and equal numeric values; getDouble makes 1 and 1.0
      // compare equal.
      for (key in mediaSizes.keys().asSequence()) if (mediaSizes.getDouble(key) != current.getDouble(key)) return false
    }
    for (key in listOf("title", "source", "folderId", "audioUrl", "icon", "cover", "pageWidth", "entityType", "color")) {
      if (args.has(key)) {
        val current = stringOrNull(row, key)
        // Only the expected title is trimmed; the row's title is compared as stored.
        val expected = stringOrNull(args, key)?.let { if (key == "title") it.trim() else it }
        if (current != expected) return false
      }
    }
    return true
  }

  // Deep structural comparison: object key order is ignored, array order matters, and leaf values
  // compare with ==.
  private fun jsonSame(left: Any?, right: Any?): Boolean =
    when {
      left is JSONObject && right is JSONObject ->
        left.keys().asSequence().toSet() == right.keys().asSequence().toSet() &&
          left.keys().asSequence().all { jsonSame(left.get(it), right.get(it)) }
      left is JSONArray && right is JSONArray ->
        left.length() == right.length() &&
          (0 until left.length()).all { jsonSame(left.get(it), right.get(it)) }
      else -> left == right
    }

  // Unlike libraryReceipt, this leaves note rows untouched. The receipt stores the given receipt
  // object when one is passed, otherwise the row.
  private fun acknowledge(
    operation: OutboxOperation,
    row: JSONObject,
    content: String?,
    receipt: JSONObject? = null,
  ): Any? = store.db.durable {
    val response = receipt ?: row
    dao.putReceipt(
      OperationReceipt(
        store.scope,
        operation.operationId,
        response.toString(),
        response.getString("_id"),
        operation.baseHash,
        operation.sequence,
        now(),
      ),
    )
    dao.putOperation(operation.copy(status = "acknowledged", nextAttemptAt = 0L, lastError = null))
  }

  // A missing folderOrder entry for parentId gives null, which never equals the serialized ids.
  private fun isConfirmed(parentId: String, ids: JSONArray): Boolean {
    checkActive()
    val order = remote.preferences()?.optJSONObject("folderOrder")?.optJSONArray(parentId)?.toString()
    return order == ids.toString()
  }
}
