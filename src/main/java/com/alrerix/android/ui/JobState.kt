package com.alrerix.android.ui

/** Canonical job state. */
enum class JobState { RUNNING, QUEUED, PAUSED, STALLED, FAILED, DONE, CANCELLED }
