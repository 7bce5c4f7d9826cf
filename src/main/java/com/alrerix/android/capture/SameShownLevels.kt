package com.alrerix.android.capture

/**
 * Treats two levels as equal when they look the same on screen, so only a
 * visible change counts as new.
 */
internal val sameShownLevels: (AudioLevel?, AudioLevel?) -> Boolean =
    CaptureService.Companion::sameShown
