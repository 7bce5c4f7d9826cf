package com.alrerix.android.meeting

/** Where the meeting page is, from opening to the end. */
enum class MeetingStage { OPENING, ENTRY, LOBBY, INSIDE, ENDED }
