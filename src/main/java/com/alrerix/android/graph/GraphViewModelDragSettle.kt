/*
 * Picks how the layout comes to rest after a drag.
 */
package com.alrerix.android.graph

/** After a drag, either settles the layout at once and publishes it (reduced motion) or runs the layout loop. */
internal suspend fun GraphViewModel.dragSettle(
    reduced: Boolean,
    layout: GraphLayout,
) {
    if (reduced) {
        // With reduced motion the layout settles in one call, followed by a single publish.
        layout.settle(200)
        publish(layout, false)
    } else {
        loop(layout)
    }
}
