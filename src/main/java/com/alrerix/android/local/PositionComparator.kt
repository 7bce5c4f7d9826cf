/*
 * Orders folder rows by an override position from the map, else each row's own position.
 */
package com.alrerix.android.local

class PositionComparator(
    private val positions: Map<String, Int>
) : Comparator<FolderRow> {
    override fun compare(a: FolderRow, b: FolderRow): Int = compareValues(
        positions[a.id] ?: a.position,
        positions[b.id] ?: b.position
    )
}
