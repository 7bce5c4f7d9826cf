/*
 * A function object that forwards each call to the bubble's tap().
 */
package com.alrerix.android.overlay

internal class TapReference(private val host: CompanionBubble) : () -> Unit {
    override fun invoke() = host.tap()
}
