/*
 * Recomputes, whenever sync state, notes or tasks change, a map from each requested task's local
 * id to the notes and tasks linked to it. Relations refer to tasks by remote id. Link titles come
 * from non-archived notes and tasks, and each relation is read from both ends.
 */
package com.alrerix.android.ui

import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.local.LocalTasksStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/// Contexto relacional de tarefas: liga o id local de cada tarefa em `ids`
/// às notas e tarefas vinculadas a ela.
fun observeTaskRowLinks(store: LocalNotesStore, ids: Set<String>): Flow<Map<String, List<EntityLink>>> =
    combine(
        store.dao.observeSyncState(),
        store.dao.observeNotes(),
        LocalTasksStore(store).dao.observeTasks(),
    ) { _, notes, tasks ->
        val taskRows = tasks.filter { it.id in ids }
        // Tasks without a remote id can't be matched by any relation, so they never receive links.
        val localIdByRemoteId = taskRows.mapNotNull { task -> task.remoteId?.let { it to task.id } }.toMap()
        val notesById = notes.filterNot { it.archived }.associateBy { it.id }
        val taskTitlesByRemoteId = tasks
            .filterNot { it.archived }
            .mapNotNull { task -> task.remoteId?.let { remoteId -> remoteId to JSONObject(task.json).optString("title") } }
            .toMap()
        val linksByLocalId = mutableMapOf<String, MutableList<EntityLink>>()

        fun add(type: String, id: String, otherType: String, otherId: String) {
            if (type != "task") return
            val localId = localIdByRemoteId[id] ?: return
            // A linked note or task that is archived or unknown still yields a link, with an empty
            // title.
            val title = when (otherType) {
                "note" -> notesById[otherId]?.title
                "task" -> taskTitlesByRemoteId[otherId]
                else -> null
            } ?: ""
            linksByLocalId.getOrPut(localId) { mutableListOf() }.add(EntityLink(otherType, otherId, title))
        }

        store.dao.editorRelations().forEach { relation ->
            add(relation.fromType, relation.fromId, relation.toType, relation.toId)
            // The reversed call lets a task get the link whether it is the relation's source or
            // its target.
            add(relation.toType, relation.toId, relation.fromType, relation.fromId)
        }
        linksByLocalId.mapValues { (_, links) -> taskContextLinks(links) }
    }.distinctUntilChanged().flowOn(Dispatchers.IO)
