package com.alrerix.android.overlay

/** Where one send stands. */
internal enum class SendClipState { READING, NOTHING, PRIVATE, OFF, SENDING, SENT, FAILED }
