/*
 * Turns the service companion's holds check into a plain string predicate.
 */
package com.alrerix.android.overlay

class CompanionSupersedeHolds(private val receiver: OverlayDictationService.Companion) : (String) -> Boolean {
    override fun invoke(id: String): Boolean = receiver.holds(id)
}
