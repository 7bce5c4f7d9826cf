/*
 * Orders history triples newest first by swapping the arguments to compareValues on the Long
 * timestamp.
 */
package com.alrerix.android.ui

import kotlin.comparisons.compareValues

private class TaskHistoryNewestFirst : Comparator<Triple<Long, String, String>> {
  override fun compare(a: Triple<Long, String, String>, b: Triple<Long, String, String>): Int =
    compareValues(b.first, a.first)
}
