package com.alrerix.android.ui

/** why a meeting link could not be read */
enum class MeetingLinkError { EMPTY_CLIPBOARD, MEET_UNAVAILABLE }
