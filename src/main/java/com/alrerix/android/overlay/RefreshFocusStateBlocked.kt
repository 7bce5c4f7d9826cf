/*
 * Adapts holds on the companion into a String-to-Boolean function.
 */
package com.alrerix.android.overlay

internal class RefreshFocusStateBlocked(private val receiver: OverlayDictationService.Companion) : (String) -> Boolean {
    override fun invoke(packageName: String): Boolean =
        receiver.holds(packageName)
}
