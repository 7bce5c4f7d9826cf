package com.alrerix.android.ui

/** which look the meeting page shows */
enum class MeetingPageLook { IN_PERSON, VIRTUAL, RECOVERED, LOADING }
