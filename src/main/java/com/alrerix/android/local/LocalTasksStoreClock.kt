/*
 * Supplies current epoch milliseconds wherever the store needs a timestamp.
 */
package com.alrerix.android.local

/**
 * Default wall clock for the store.
 */
internal object LocalTasksStoreClock : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
