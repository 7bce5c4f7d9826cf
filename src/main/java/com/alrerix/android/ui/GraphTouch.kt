package com.alrerix.android.ui

/** What the current pointer contact turned out to be. */
internal enum class GraphTouch { Pending, Pan, Pinch, Held, Node }
