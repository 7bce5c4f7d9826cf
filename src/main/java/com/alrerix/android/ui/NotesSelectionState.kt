/*
 * Holds the notes screen's list/grid layout and its multi-select set in Compose snapshot state, so
 * readers of active, count or isSelected recompose on change. Selection mode is on exactly while
 * the set is non-empty.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal class NotesSelectionState {
    var layout by mutableStateOf(NotesLayout.List)
        private set

    /**
     * A map with Unit values acts as an observable set of selected note ids.
     */
    private val selected = mutableStateMapOf<String, Unit>()

    val active: Boolean get() = selected.isNotEmpty()
    val count: Int get() = selected.size
    val ids: List<String> get() = selected.keys.toList()

    fun isSelected(id: String): Boolean = selected.containsKey(id)

    fun toggleLayout() {
        layout = if (layout == NotesLayout.List) NotesLayout.Grid else NotesLayout.List
    }

    fun start(id: String) { selected[id] = Unit }
    fun toggle(id: String) {
        if (selected.containsKey(id)) selected.remove(id) else selected[id] = Unit
    }
    fun selectAll(allIds: List<String>) {
        // Clearing first makes the selection exactly allIds, and duplicates collapse.
        selected.clear()
        allIds.forEach { selected[it] = Unit }
    }
    fun clear() { selected.clear() }

    fun retain(present: Set<String>) {
        // filter copies the keys before removal. For example, selected {a,b} with present {b}
        // leaves {b}.
        selected.keys.filter { it !in present }.forEach { selected.remove(it) }
    }
}
