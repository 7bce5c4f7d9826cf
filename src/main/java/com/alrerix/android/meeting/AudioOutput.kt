package com.alrerix.android.meeting

/** Where the call's audio is played. */
enum class AudioOutput { SPEAKER, EARPIECE, BLUETOOTH }
