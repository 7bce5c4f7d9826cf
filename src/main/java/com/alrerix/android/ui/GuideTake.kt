package com.alrerix.android.ui

/** Phase of the guided first-dictation card. */
enum class GuideTake { Idle, Done, Failed }
