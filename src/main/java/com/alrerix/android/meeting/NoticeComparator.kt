/*
 * Sorts notices by rank.
 */
package com.alrerix.android.meeting

import kotlin.comparisons.compareValues

// Orders notices by the position of their kind in GRAVITY.
internal class NoticeComparator : Comparator<RoomNotice> {
    override fun compare(a: RoomNotice, b: RoomNotice): Int =
        compareValues(MeetingRoomActivity.GRAVITY.indexOf(a.kind), MeetingRoomActivity.GRAVITY.indexOf(b.kind))
}
