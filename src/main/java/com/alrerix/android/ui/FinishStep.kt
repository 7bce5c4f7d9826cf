package com.alrerix.android.ui

/** The phases of the finish sequence. */
enum class FinishStep { FINISH, FINISH_RUNNING, CLOSE }
