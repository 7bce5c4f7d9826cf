/*
 * Orders operations by a single key, 0 for status and 1 for anything else, so two non-status ops
 * compare equal.
 */
package com.alrerix.android.assistant

import kotlin.comparisons.compareValues

/** Status ops sort before all other ops. */
internal class DrainSortComparator : Comparator<AssistantOperation> {
    override fun compare(a: AssistantOperation, b: AssistantOperation) =
        compareValues(if (a.kind != "status") 1 else 0, if (b.kind != "status") 1 else 0)
}
