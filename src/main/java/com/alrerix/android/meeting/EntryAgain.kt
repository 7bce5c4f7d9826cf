package com.alrerix.android.meeting

/** What a retry of the join is up against: the room, or a person. */
enum class EntryAgain { ROOM, PERSON }
