package com.alrerix.android.overlay

/**
 * The fan's page.
 */
internal enum class FanPage { ACTIONS, PROMPT, OUTPUT }
