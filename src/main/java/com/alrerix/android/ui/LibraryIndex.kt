/*
 * Builds lookups over a library model's non-archived folders and notes once, at construction, and
 * answers tree, count and path queries from them. The folder map feeds the children grouping,
 * parentOf, ancestors and path, and path memoises each joined string. treeRows walks the children
 * groups depth-first, starting from the null root key.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.Folder
import com.alrerix.android.vault.VaultIds

/**
 * Derived lookups for a [LibraryModel]: folders by id, children per parent,
 * note counts per folder, cached display paths and hub totals.
 */
class LibraryIndex(model: LibraryModel) {
  /**
   * Archived folders are dropped first, so every later lookup treats a child of an archived folder
   * as a root.
   */
  private val live = model.folders.filter { !it.archived }
  private val byId = live.associateBy { it.id }
  private val kids = live
    .groupBy { folder ->
      // A folder whose parent is archived, missing or itself is a root. This never
      // drops a folder: roots are exactly like nested folders.
      val parent = folder.parentId
      // Example: if folder B has parentId A and A is archived, B is grouped under the null key and
      // lists at depth 0.
      if (parent == null || parent !in byId || parent == folder.id) null else parent
    }
    .mapValues { (_, rows) ->
      rows.sortedWith(compareBy({ it.vault }, { it.position }, { it.name.lowercase() }))
    }

  private val alive = model.notes.filter { !it.archived }
  /**
   * Notes with a null folderId are counted under the null key, which notesIn cannot reach because
   * it takes a non-null id.
   */
  private val counts = alive.groupingBy { it.folderId }.eachCount()

  /** Parent of [id], or null when it is missing, archived or [id] itself. */
  fun parentOf(id: String): String? =
    byId[id]?.parentId?.takeIf { it in byId && it != id }

  fun name(id: String): String = byId[id]?.name.orEmpty()

  fun children(id: String?): List<Folder> = kids[id].orEmpty()

  fun hasChildren(id: String): Boolean = kids[id].orEmpty().isNotEmpty()

  fun notesIn(id: String): Int = counts[id] ?: 0

  /**
   * Ancestors of [id], outermost first, by walking the `parentId` chain. The `cur != id`
   * guard stops a self-parented row from being returned as its own ancestor, and the
   * `in out` guard stops a corrupt cycle from looping.
   */
  fun ancestors(id: String): List<String> {
    val out = mutableListOf<String>()
    var cur = parentOf(id)
    while (cur != null && cur != id && cur !in out) {
      // Prepending keeps the list outermost first: for the chain C to B to A, ancestors of C is
      // [A, B].
      out.add(0, cur)
      cur = parentOf(cur)
    }
    return out
  }

  private val paths = HashMap<String, String>()

  /** Human path for display, e.g. "Work / Clients / Acme". */
  fun path(folderId: String?): String? {
    // An id that is missing or archived gives null rather than an empty path.
    val id = folderId?.takeIf { it in byId } ?: return null
    // The cache is never cleared, and it needs no invalidation because every input is fixed at
    // construction.
    return paths.getOrPut(id) {
      (ancestors(id) + id).joinToString(" / ", transform = ::name)
    }
  }

  /**
   * Container tree rows in display order, restricted to [expanded] while not searching.
   *
   * While searching, every matching container is returned flat (depth 0) rather than
   * reconstructing a subtree. Matching is case-insensitive.
   */
  fun treeRows(
    expanded: Set<String>,
    filter: String = "",
  ): List<Pair<Folder, Int>> {
    if (filter.isNotBlank()) {
      val query = filter.trim()
      return live
        .filter { it.name.contains(query, ignoreCase = true) }
        .sortedWith(compareBy({ it.vault }, { it.name.lowercase() }))
        .map { it to 0 }
    }
    val out = mutableListOf<Pair<Folder, Int>>()
    fun walk(parent: String?, depth: Int, trail: Set<String>) {
      // `trail` carries the ids on this root-to-leaf path, so a cycle cannot loop.
      for (folder in children(parent).filterNot { it.id in trail }) {
        out.add(folder to depth)
        // A collapsed folder is still listed, and only its children are skipped.
        if (folder.id in expanded) walk(folder.id, depth + 1, trail + folder.id)
      }
    }
    walk(null, 0, emptySet())
    return out
  }

  /** Number of folders that do not belong to a vault. */
  val nativeFolders: Int = live.count { it.vaultId == null }

  /** Hub totals. */
  val allNotes: Int = alive.count { !VaultIds.isNote(it.id) }
  val unfiled: Int = alive.count { it.folderId == null && !VaultIds.isNote(it.id) }
  /**
   * Pinned notes and pinned folders are summed into one total.
   */
  val pinned: Int = alive.count { it.pinned } + live.count { it.pinned }
}
