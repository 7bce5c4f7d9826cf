/*
 * Enumerates the two tile values, Accent and Warm, and no others.
 */
package com.alrerix.android.ui

enum class ChoiceTile {
    Accent,
    Warm,
}
