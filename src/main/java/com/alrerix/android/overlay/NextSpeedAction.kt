/*
 * A function object that forwards each call to the runtime's nextSpeed().
 */
package com.alrerix.android.overlay

internal class NextSpeedAction(private val host: CompanionRuntime) : () -> Unit {
    override fun invoke() = host.nextSpeed()
}
