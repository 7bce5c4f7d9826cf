/*
 * The appear decision is simply the follows-fields setting, passed back unchanged.
 */
package com.alrerix.android.overlay

/** When the bubble shows itself: it appears exactly when it follows fields. */
object BubbleConnection {
    fun onAppear(followsFields: Boolean): Boolean = followsFields
}
