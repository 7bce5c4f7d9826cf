package com.alrerix.android.overlay

/**
 * The fan's page.
 */
enum class FanPage { ACTIONS, PROMPT, OUTPUT }
