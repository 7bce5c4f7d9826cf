package com.alrerix.android.ui

/** a saved copy of the meeting options, so they can be put back later */
data class MeetingOptionsBackup(
    val summary: Boolean,
    val language: String?,
    val diarization: Boolean,
    val speakersPick: Boolean?,
    val speakersPickFor: String?,
    val destination: String?,
    val folder: String?,
    val target: String?,
    val anchor: Int,
    val baseHash: String?,
    val slot: String?,
)
