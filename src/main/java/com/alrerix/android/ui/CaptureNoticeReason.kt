package com.alrerix.android.ui

/** Why a capture notice needs attention; [None] when it does not. */
enum class CaptureNoticeReason { None, Failed, Paused, Unconfirmed, Undelivered, Waiting }
