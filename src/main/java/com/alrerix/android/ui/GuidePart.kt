package com.alrerix.android.ui

// The tour's parts.
enum class GuidePart { Start, Bubble, App }
