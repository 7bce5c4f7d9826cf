/*
 * Orders project rows by ascending orderIndex of the project the store yields for each row.
 */
package com.alrerix.android.local

class ProjectOrderComparator(
    private val store: LocalTasksStore,
) : Comparator<ProjectRow> {
    override fun compare(left: ProjectRow, right: ProjectRow): Int =
        compareValues(store.project(left).orderIndex, store.project(right).orderIndex)
}
