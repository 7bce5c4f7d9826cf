/*
 * Combines a caller-supplied primary ordering with ascending orderIndex, used only when the
 * primary reports a tie, as with pinned-first sorting.
 */
package com.alrerix.android.local

import com.alrerix.android.net.TaskProject

class OrderIndexThenComparator(
    private val primary: Comparator<TaskProject>,
) : Comparator<TaskProject> {
    override fun compare(left: TaskProject, right: TaskProject): Int =
        primary.compare(left, right).let { if (it != 0) it else compareValues(left.orderIndex, right.orderIndex) }
}
