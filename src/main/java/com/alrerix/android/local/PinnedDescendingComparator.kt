/*
 * Puts larger pinned values first by comparing right against left, reversing natural order.
 */
package com.alrerix.android.local

import com.alrerix.android.net.TaskProject

class PinnedDescendingComparator : Comparator<TaskProject> {
    override fun compare(left: TaskProject, right: TaskProject): Int =
        compareValues(right.pinned, left.pinned)
}
