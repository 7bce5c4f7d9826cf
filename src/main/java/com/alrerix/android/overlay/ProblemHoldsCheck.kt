/*
 * Wraps the service companion's holds(store) as a String-to-Boolean function object.
 */
package com.alrerix.android.overlay

internal class ProblemHoldsCheck(private val companion: OverlayDictationService.Companion) : (String) -> Boolean {
    override fun invoke(store: String) = companion.holds(store)
}
