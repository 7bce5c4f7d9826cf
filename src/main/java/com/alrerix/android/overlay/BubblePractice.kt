/*
 * A single volatile flag, visible across threads, marks a running practice session.
 */
package com.alrerix.android.overlay

/** Whether a practice session is currently running. */
object BubblePractice {
    @Volatile var active = false
}
