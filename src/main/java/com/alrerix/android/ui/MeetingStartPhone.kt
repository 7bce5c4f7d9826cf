package com.alrerix.android.ui

import com.alrerix.android.meeting.LastMeeting
import com.alrerix.android.meeting.MeetingChecks

/** phone-side facts used when starting a meeting */
data class MeetingStartPhone(
    val last: LastMeeting.Saved? = null,
    val phone: MeetingChecks.Phone = MeetingChecks.Phone(),
    /** null while the balance is unknown */
    val credits: Long? = null,
    val meetAvailable: Boolean = true,
) {
    /** the checks still pending for [phone] */
    val checks: List<MeetingChecks.Check>
        get() = MeetingChecks.pending(phone)
}
