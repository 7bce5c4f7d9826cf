/*
 * Decides whether list items animate in. open starts true only when the animation has not played,
 * and reduced turns it off.
 */
package com.alrerix.android.ui

internal class ListEntrance(
    played: Boolean,
    internal val reduced: Boolean,
) {
    internal var open = !played

    // Only the first ten items of a list animate in.
    internal fun accepts(index: Int): Boolean =
        open && !reduced && index in 0 until Motion.EntranceRows
}
