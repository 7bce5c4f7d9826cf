/*
 * A function object that forwards each call to the runtime's toggleReading().
 */
package com.alrerix.android.overlay

internal class ToggleReadingAction(private val host: CompanionRuntime) : () -> Unit {
    override fun invoke() = host.toggleReading()
}
