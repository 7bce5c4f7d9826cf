/*
 * Accessibility-window comparator keyed only on isFocused.
 */
package com.alrerix.android.overlay

import android.view.accessibility.AccessibilityWindowInfo

/** Orders by focus ascending, so focused windows sort last. */
internal class InputWindowFocusComparator : Comparator<AccessibilityWindowInfo> {
    /**
     * False sorts before true, and equal focus gives 0, which leaves ties to a wrapping
     * comparator.
     */
    override fun compare(lhs: AccessibilityWindowInfo, rhs: AccessibilityWindowInfo): Int =
        compareValues(lhs.isFocused, rhs.isFocused)
}
