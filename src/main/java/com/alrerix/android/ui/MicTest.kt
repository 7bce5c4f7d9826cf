package com.alrerix.android.ui

/** mic self-test state: listening, or done with either sound or silence */
enum class MicTest { LISTENING, SOUND, SILENT }
