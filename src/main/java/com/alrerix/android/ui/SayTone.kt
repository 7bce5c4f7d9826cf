/*
 * Private three-value tone enum: Help, Ok and Bad.
 */
package com.alrerix.android.ui

internal enum class SayTone {
    Help,
    Ok,
    Bad,
}
