package com.alrerix.android.overlay

/** The screen edge the bubble rests on. */
enum class BubbleSide { LEFT, RIGHT }
