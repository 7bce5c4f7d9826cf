package com.alrerix.android.meeting

/** Requests that can be sent to a running meeting. */
enum class MeetingAsk { TOGGLE_MUTE, PHOTO, PAUSE, RESUME, ASK_FINISH, OPEN }
