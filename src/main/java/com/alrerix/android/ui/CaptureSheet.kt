package com.alrerix.android.ui

/** Which sheet is presented, if any (mutually exclusive). */
enum class CaptureSheet { None, Options, Language, Target, Speakers, Destination, Rename, Recording, Purge, LinkOld, CancelMeeting }
