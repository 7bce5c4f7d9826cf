package com.alrerix.android.ui

/** Phases of the guided speech-to-text card. */
enum class GuideTranscript { Idle, Working, Done, Failed }
