/*
 * Sorts notices by their kind's index in MeetingWatch.SEVERITY; kinds missing from it get -1 and
 * sort first.
 */
package com.alrerix.android.meeting

import kotlin.comparisons.compareValues

/** Orders notices by where their kind sits in `MeetingWatch.SEVERITY`. */
internal class NoticeSeverityComparator : Comparator<RoomNotice> {
  override fun compare(a: RoomNotice, b: RoomNotice): Int =
    compareValues(MeetingWatch.SEVERITY.indexOf(a.kind), MeetingWatch.SEVERITY.indexOf(b.kind))
}
