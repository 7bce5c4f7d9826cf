/*
 * Refreshes and then drains the session's sync while holding its network lock, returning what
 * drain returns.
 */
package com.alrerix.android.flows

internal suspend fun FlowsRepository.Session.refreshSync(): Long? =
    synchronized(networkLock) {
        sync.refresh()
        sync.drain()
    }
