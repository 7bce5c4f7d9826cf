/*
 * Builds one trash list from archived notes, topmost archived folders, archived tasks, flow cards,
 * flows and trashed recordings, mapping each to a TrashEntry with a type, id, title and optional
 * source, time, count, duration and refusal. After collection, entries whose "type:id" key is in
 * purging are dropped. A message in refused then replaces the entry's own refusal. The result is
 * sorted newest first.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiSnapshot
import com.alrerix.android.net.Folder
import com.alrerix.android.net.Note
import com.alrerix.android.net.TaskItem
import com.alrerix.android.net.TaskProject
import org.json.JSONObject

/** Merges every deletable store into one trash list. */
object ActivityTrash {
    @Suppress("LongParameterList")
    fun build(
        notes: List<Note>,
        folders: List<Folder>,
        tasks: List<TaskItem>,
        projects: List<TaskProject>,
        capture: CaptureUiSnapshot,
        flows: FlowTrash,
        purging: Set<String>,
        // Keys are "<type>:<id>" so entries across stores never collide.
        refused: Map<String, String> = emptyMap(),
    ): List<TrashEntry> {
        // Maps folder id to name so a note's source can be shown; a note with no folder or an
        // unknown folder gets an empty source.
        val folderNames = folders.associate { it.id to it.name }
        val archivedFolderIds = folders.filter { it.archived }.map { it.id }.toSet()
        val entries = buildList {
            // A note whose plain title is exactly "Untitled" gets an empty title instead.
            notes.filter { it.archived }.forEach { note ->
                add(
                    TrashEntry(
                        type = TrashType.NOTE,
                        id = note.id,
                        title = plainNoteText(note.title).takeIf { it != "Untitled" } ?: "",
                        context = note.folderId?.let(folderNames::get).orEmpty(),
                        at = note.updatedAt?.toLongOrNull(),
                    ),
                )
            }
            // Archived folders whose parent is archived too are left out;
            // only the topmost archived folder is listed.
            folders.filter { it.archived && it.parentId !in archivedFolderIds }.forEach { folder ->
                add(
                    TrashEntry(
                        type = TrashType.FOLDER,
                        id = folder.id,
                        title = folder.name,
                        count = notes.count { it.folderId == folder.id },
                    ),
                )
            }
            tasks.filter { it.archived }.forEach { task ->
                // The archive time is read from the task's metadata.
                val age = runCatching {
                    // Malformed metadata JSON makes runCatching yield null, and a missing or zero
                    // archivedAt also gives null, so the task has no time.
                    JSONObject(task.metadataJson).optLong("archivedAt").takeIf { it > 0L }
                }.getOrNull()
                add(
                    TrashEntry(
                        type = TrashType.TASK,
                        id = task.id,
                        title = task.title,
                        context = projects.firstOrNull { it.id == task.projectId }?.name.orEmpty(),
                        at = age,
                    ),
                )
            }
            // Flow names are keyed by the flow's _id; a flow without a name maps to an empty
            // string.
            val flowNames = flows.flows.associate { it.optString("_id") to it.optString("name") }
            // Extra known flow names take precedence over those of the listed flows.
            val allFlowNames = flowNames + flows.names
            // A card's time prefers deletedAt and falls back to archivedAt. For example, deletedAt
            // 0 and archivedAt 1700 gives 1700, and both zero gives null.
            flows.cards.forEach { card ->
                add(
                    TrashEntry(
                        type = TrashType.CARD,
                        id = card.optString("_id"),
                        title = card.optString("name"),
                        context = allFlowNames[card.optString("flowId")].orEmpty(),
                        at = card.optLong("deletedAt").takeIf { it > 0L }
                            ?: card.optLong("archivedAt").takeIf { it > 0L },
                        refused = flows.refused[card.optString("_id")],
                    ),
                )
            }
            // A card belongs to a flow by either its local or its remote id.
            flows.flows.forEach { flow ->
                val localId = flow.optString("remoteId").ifBlank { flow.optString("_id") }
                // localId is remoteId when present, otherwise _id, so a flow with no remoteId
                // matches cards by _id alone.
                add(
                    TrashEntry(
                        type = TrashType.FLOW,
                        id = flow.optString("_id"),
                        title = flow.optString("name"),
                        at = flow.optLong("deletedAt").takeIf { it > 0L },
                        count = flows.cards.count {
                            it.optString("flowId") in setOf(flow.optString("_id"), localId)
                        },
                        refused = flows.refused[flow.optString("_id")],
                    ),
                )
            }
            // Duration is shown in whole minutes.
            capture.items.filter { it.row.trashed }.forEach { item ->
                add(
                    TrashEntry(
                        type = TrashType.RECORDING,
                        id = item.row.id,
                        title = item.row.title,
                        at = item.row.createdAt,
                        minutes = item.row.duration / (60 * 1000),
                    ),
                )
            }
        }.filterNot { "${it.type.name.lowercase()}:${it.id}" in purging }.map {
            // The key is built the same way as for purging, e.g. "card:abc". Without a match in
            // refused, the refusal taken from flows.refused is kept.
            it.copy(refused = refused["${it.type.name.lowercase()}:${it.id}"] ?: it.refused)
        }
        // Entries with no time sort as 0 and land last, so times 500, null and 900 come out as
        // 900, 500, null.
        return entries.sortedByDescending { it.at ?: 0L }
    }
}
