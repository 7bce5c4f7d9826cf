/*
 * Orders task rows by an orderIndex read from each row's JSON text.
 */
package com.alrerix.android.local

import org.json.JSONObject

class TaskOrderComparator : Comparator<TaskRow> {
    override fun compare(left: TaskRow, right: TaskRow): Int {
        // Parsing runs on every comparison; optDouble gives NaN when missing, and NaN compares
        // greatest, sorting last.
        val leftOrder = JSONObject(left.json).optDouble("orderIndex")
        val rightOrder = JSONObject(right.json).optDouble("orderIndex")
        return compareValues(leftOrder, rightOrder)
    }
}
