package com.alrerix.android.capture

/**
 * Transcription is already running for what the user picked.
 */
class TranscriptionUnderWay(message: String = "transcription_under_way") : IllegalStateException(message)
