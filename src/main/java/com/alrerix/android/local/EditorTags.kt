/*
 * Keeps a local copy of editor tags and their links to notes, and queues tag edits to an outbox
 * while applying them to that copy at once. queueEditorTag checks the command, builds its
 * arguments, collects dependencies on earlier pending operations, writes one outbox row, then
 * rebuilds the local rows through projectEditorTags. editorTags returns null until the EDITOR_TAGS
 * sync state exists, so tags must be downloaded before any edit can be queued.
 * editorTagsAwaitServer reports whether any tag operation is still headed for the server.
 */
package com.alrerix.android.local

import com.alrerix.android.vault.VaultIds
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.util.UUID

const val EDITOR_TAGS = "editor:tags"
const val EDITOR_TAG_LINKS = "editor:tagLinks"

@Throws(JSONException::class)
fun editorTagsAwaitServer(pending: List<OutboxOperation>): Boolean {
  val byId = pending.associateBy { it.operationId }
  // A dependency already seen on this path is a cycle and does not count as on the way.
  fun onTheWay(operation: OutboxOperation, seen: Set<String>): Boolean = when (operation.state) {
    "sending", "pending", "retry_wait", "auth_required" -> true
    "blocked_dependency" -> {
      val array = JSONArray(operation.dependsOn)
      val dependencies = (0 until array.length()).map { array.getString(it) }
      dependencies.isEmpty() || dependencies.all { id ->
        val dependency = byId[id]
        dependency == null || !seen.contains(dependency.operationId) && onTheWay(dependency, seen + operation.operationId)
      }
    }
    else -> false
  }
  return pending.any { operation -> operation.entityType == "editor_tag" && onTheWay(operation, emptySet()) }
}

fun LocalNotesStore.editorTags(): JSONArray? {
  // Null means the tags were never downloaded; an empty array means they were downloaded and there
  // are none.
  dao.syncState(EDITOR_TAGS) ?: return null
  return JSONArray().also { array ->
    dao.editorTags().forEach { tag ->
      array.put(JSONObject().put("_id", tag.id).put("name", tag.name).put("color", tag.color))
    }
  }
}

fun LocalNotesStore.editorTagLinks(): JSONArray =
  JSONArray().also { array ->
    dao.editorTagLinks().forEach { link ->
      array.put(JSONObject().put("tagId", link.tagId).put("entityType", link.entityType).put("entityId", link.entityId))
    }
  }

/**
 * Replaces every tag and link row in one durable call. Remote ids with a local mapping are swapped
 * for local ids, but only entity ids of "note" links are mapped. Both sync states are then set to
 * ready.
 */
fun LocalNotesStore.projectEditorTags(tags: JSONArray, links: JSONArray) = db.durable {
  dao.clearEditorTags()
  dao.clearEditorTagLinks()
  dao.putEditorTags((0 until tags.length()).map { index ->
    val tag = tags.getJSONObject(index)
    val remote = tag.getString("_id")
    EditorTagRow(scope, dao.localMapping("tag", remote)?.localId ?: tag.getString("_id"), tag.getString("name"), tag.getString("color"))
  })
  dao.putEditorTagLinks((0 until links.length()).map { index ->
    val link = links.getJSONObject(index)
    val tagId = link.getString("tagId")
    val entityId = link.getString("entityId")
    EditorTagLinkRow(
      scope,
      dao.localMapping("tag", tagId)?.localId ?: link.getString("tagId"),
      link.getString("entityType"),
      if (link.getString("entityType") == "note") dao.localMapping("note", entityId)?.localId ?: link.getString("entityId") else link.getString("entityId"),
    )
  })
  dao.putSyncState(SyncState(scope, EDITOR_TAGS, "ready"))
  dao.putSyncState(SyncState(scope, EDITOR_TAG_LINKS, "ready"))
}

fun LocalNotesStore.queueEditorTag(command: String, id: String?, input: JSONObject): String = db.durable {
  require(command in setOf("createTag", "renameTag", "setTagColor", "deleteTag", "attachTag", "detachTag", "mergeTags"))
  check(!VaultIds.isVault(input.optString("entityId"))) { "vault_taxonomy" }
  // Queuing fails until a download has stored the EDITOR_TAGS state.
  val current = requireNotNull(editorTags()) { "editor_tags_download_required" }
  val target = id ?: UUID.randomUUID().toString()
  val operationId = UUID.randomUUID().toString()
  val arguments = JSONObject(input.toString())
  // The tag id goes under the key each command expects: for example, attachTag with id "t1" stores
  // tagId "t1", and mergeTags stores it as sourceId.
  if (command != "createTag") arguments.put(
    when (command) { "attachTag", "detachTag" -> "tagId"; "mergeTags" -> "sourceId"; else -> "id" },
    target,
  )
  val dependencies = mutableListOf<String>()
  // Waits on the latest pending operation for the same tag, so edits to one tag reach the server
  // in order.
  dao.pending().filter { it.entityType == "editor_tag" && it.entityId == target }.takeLast(1).forEach { dependencies.add(it.operationId) }
  arguments.stringOrNull("targetId")?.let { targetId ->
    if (targetId == target) throw IllegalArgumentException("tag_merge_target")
    // A merge also waits on the latest pending operation of the target tag.
    dao.pending().lastOrNull { it.entityType == "editor_tag" && it.entityId == targetId }?.let { dependencies.add(it.operationId) }
  }
  // A note that has no remote id yet makes the operation wait on that note's tail operation.
  arguments.stringOrNull("entityId")?.let(dao::note)?.takeIf { it.remoteId == null }?.tailOperationId?.let(dependencies::add)
  // Builds the next tag list: delete and merge drop the matching tag, while rename and color
  // change an edited copy of it.
  val nextTags = JSONArray()
  var currentTag: JSONObject? = null
  for (index in 0 until current.length()) {
    val tag = current.getJSONObject(index)
    if (tag.optString("_id") == target) {
      currentTag = tag
      if (command == "deleteTag" || command == "mergeTags") continue
      val edited = JSONObject(tag.toString())
      if (command == "renameTag") edited.put("name", arguments.getString("name"))
      if (command == "setTagColor") edited.put("color", arguments.getString("color"))
      nextTags.put(edited)
    } else nextTags.put(tag)
  }
  if (command == "createTag") nextTags.put(JSONObject().put("_id", target).put("name", arguments.getString("name")).put("color", arguments.getString("color")))
  // Continues the sequence of the last pending operation on this entity id, starting at 1 when
  // none is pending.
  val sequence = (dao.pending().lastOrNull { it.entityId == target }?.sequence ?: 0L) + 1L
  dao.putOperation(
    OutboxOperation(
      scope, operationId, "editor_tag", target, command, sequence, arguments.toString(), null,
      currentTag?.let { old -> JSONObject().put("name", old.getString("name")).put("color", old.getString("color")).toString() },
      JSONArray(dependencies).toString(), UUID.randomUUID().toString(), requireNotNull(dao.syncState("deviceId")).value,
    ),
  )
  // Deleting drops every link of the tag; merging moves its links onto the target.
  var links = editorTagLinks()
  if (command == "deleteTag") {
    links = JSONArray().also { array -> for (index in 0 until links.length()) { val item = links.getJSONObject(index); if (item.getString("tagId") != target) array.put(item) } }
  } else if (command == "mergeTags") {
    links = mergedTagLinks(links, target, arguments.getString("targetId"))
  }
  projectEditorTags(nextTags, links)
  // Attach and detach read the links back after the first projection, so their ids are already
  // mapped. They remove any link between this tag and note, re-add it for attach so no duplicate
  // forms, and project again.
  if (command in setOf("attachTag", "detachTag")) {
    links = editorTagLinks()
    links = JSONArray().also { array ->
      for (index in 0 until links.length()) {
        val link = links.getJSONObject(index)
        if (link.optString("tagId") != target || link.optString("entityId") != arguments.getString("entityId")) array.put(link)
      }
      if (command == "attachTag") array.put(JSONObject().put("tagId", target).put("entityType", "note").put("entityId", arguments.getString("entityId")))
    }
    projectEditorTags(nextTags, links)
  }
  target
}

@Throws(JSONException::class)
fun mergedTagLinks(links: JSONArray, source: String, target: String): JSONArray {
  val items = (0 until links.length()).map(links::getJSONObject)
  val existing = items.filter { it.getString("tagId") == target }
    .map { it.getString("entityType") to it.getString("entityId") }
    .toMutableSet()
  return JSONArray().also { array ->
    items.forEach { link ->
      if (link.getString("tagId") != source) array.put(link)
      else if (existing.add(link.getString("entityType") to link.getString("entityId"))) {
        array.put(JSONObject(link.toString()).put("tagId", target))
      }
    }
  }
}
