/*
 * Sorts flow records by lowercased name, so letter case never changes the order.
 */
package com.alrerix.android.ui

import com.alrerix.android.flows.FlowRecord
import java.util.Comparator
import kotlin.comparisons.compareValues

/** Orders flow records by name, ignoring case. */
internal class FlowRecordNameComparator<T> : Comparator<T> {
    /**
     * Both items are cast to FlowRecord, and names differing only in case compare as 0.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as FlowRecord).name.lowercase(), (b as FlowRecord).name.lowercase())
}
