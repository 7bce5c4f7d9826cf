/*
 * A function object that forwards each call to the runtime's stopReading().
 */
package com.alrerix.android.overlay

internal class StopReadingAction(private val host: CompanionRuntime) : () -> Unit {
    override fun invoke() = host.stopReading()
}
