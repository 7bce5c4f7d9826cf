/*
 * Chains a base window comparator with a descending-layer tiebreak.
 */
package com.alrerix.android.overlay

import android.view.accessibility.AccessibilityWindowInfo

/**
 * Breaks ties of [base] by layer, highest layer first.
 */
internal class ApplicationRootsLayerComparator(
    private val base: Comparator<AccessibilityWindowInfo>,
) : Comparator<AccessibilityWindowInfo> {
    override fun compare(lhs: AccessibilityWindowInfo, rhs: AccessibilityWindowInfo): Int {
        val cached = base.compare(lhs, rhs)
        if (cached != 0) return cached
        // The swapped arguments give descending layers: layers 3 and 1 yield compareValues(1, 3) <
        // 0, so layer 3 sorts first.
        return compareValues(rhs.layer, lhs.layer)
    }
}
