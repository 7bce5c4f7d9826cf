/*
 * Builds a MeetingWatch from the platform. The cleanRetry and asksFirst options stay false unless
 * the platform is Meet.
 */
package com.alrerix.android.meeting

fun watchOf(
    platform: MeetingPlatform,
    micSwitch: Boolean,
    cleanRetry: Boolean = true,
    asksFirst: Boolean = false,
): MeetingWatch {
    val meet = platform == MeetingPlatform.MEET
    return MeetingWatch(
        meet && cleanRetry,
        !meet,
        micSwitch,
        meet,
        meet && asksFirst,
    )
}
