/*
 * Callers invoke now() each time they need it, so a swap affects later calls.
 */
package com.alrerix.android.ui

/** Current-time source for relative wording; replaceable so times can be pinned. */
internal object RelativeClock {
    /**
     * Volatile lets a clock swapped on one thread be seen by other threads.
     */
    @Volatile
    var now: () -> Long = { System.currentTimeMillis() }
}
