/*
 * Lists every page the capture flow can show, with the meeting pages grouped under a Meeting
 * prefix.
 */
package com.alrerix.android.ui

/** Pages of the capture flow. */
enum class CapturePage {
    Menu, Dictation, Meeting, Notice, Finished, Background, Interrupted,
    File, Link, Batch, Retranscribe, Recordings,
    Read, Screen, Translate,
    Activity,
    MeetingKind, MeetingLink, MeetingReview, MeetingOtherApp, MeetingNoLink,
    MeetingBusy, MeetingOpenAlready, MeetingInApp, MeetingShared,
}
