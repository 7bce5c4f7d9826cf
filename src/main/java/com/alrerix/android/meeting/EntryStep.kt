package com.alrerix.android.meeting

/** The steps of joining a meeting. */
enum class EntryStep { OPEN, ASK, ADMIT, FAILED, AUDIO }
