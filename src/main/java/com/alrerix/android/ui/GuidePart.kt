package com.alrerix.android.ui

// The tour's parts.
internal enum class GuidePart { Start, Bubble, App }
