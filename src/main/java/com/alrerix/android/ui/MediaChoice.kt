/*
 * Holds one app-wide pending flag in Compose state, so composables that read pending recompose
 * when it changes.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.mutableStateOf

/** Флаг ожидания выбора медиа: ask() поднимает его, taken() сбрасывает. */
object MediaChoice {
    private val pendingState = mutableStateOf(false)
    val pending: Boolean get() = pendingState.value

    fun ask() { set(true) }
    fun taken() { set(false) }
    private fun set(value: Boolean) { pendingState.value = value }
}
