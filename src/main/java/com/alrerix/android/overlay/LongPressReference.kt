/*
 * A function object that forwards each call to the bubble's longPress().
 */
package com.alrerix.android.overlay

internal class LongPressReference(private val host: CompanionBubble) : () -> Unit {
    override fun invoke() = host.longPress()
}
