/*
 * Passes the layout straight to loop, with no reduced-motion branch.
 */
package com.alrerix.android.graph

/** Runs the layout loop after a drag. */
internal suspend fun GraphViewModel.dragLoop(layout: GraphLayout) {
    loop(layout)
}
