package com.alrerix.android.meeting

// A one-time step reported when the meeting is entered or ends.
enum class StageStep { ENTERED, ENDED }
