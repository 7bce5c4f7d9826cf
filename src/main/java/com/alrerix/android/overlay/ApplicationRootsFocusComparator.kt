/*
 * Orders windows so that focused ones come first.
 */
package com.alrerix.android.overlay

import android.view.accessibility.AccessibilityWindowInfo

/**
 * Focused roots first.
 */
internal class ApplicationRootsFocusComparator : Comparator<AccessibilityWindowInfo> {
    /**
     * The arguments are swapped: a focused lhs gives compareValues(false, true) < 0, so lhs sorts
     * first.
     */
    override fun compare(lhs: AccessibilityWindowInfo, rhs: AccessibilityWindowInfo): Int =
        compareValues(rhs.isFocused, lhs.isFocused)
}
