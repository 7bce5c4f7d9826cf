package com.alrerix.android.ui

// One switch, three positions: light, dark, or follow the phone.
enum class ThemeMode { Dark, Light, System }
