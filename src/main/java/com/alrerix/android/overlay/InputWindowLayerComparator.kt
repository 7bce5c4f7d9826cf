/*
 * Chains a base window comparator with an ascending-layer tiebreak.
 */
package com.alrerix.android.overlay

import android.view.accessibility.AccessibilityWindowInfo

/**
 * Breaks ties of [base] by layer, lowest layer first.
 */
internal class InputWindowLayerComparator(
    private val base: Comparator<AccessibilityWindowInfo>,
) : Comparator<AccessibilityWindowInfo> {
    override fun compare(lhs: AccessibilityWindowInfo, rhs: AccessibilityWindowInfo): Int {
        val cached = base.compare(lhs, rhs)
        if (cached != 0) return cached
        // Layers 1 and 3 give compareValues(1, 3) < 0, so the lower layer sorts first.
        return compareValues(lhs.layer, rhs.layer)
    }
}
