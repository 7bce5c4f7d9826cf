/*
 * Serializes work per vault id. Each id gets one ReentrantLock, created on first use and kept in
 * the map, and the block runs while that lock is held.
 */
package com.alrerix.android.vault

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock

/** Per-vault lock: serialiseert toegang per vaultId. */
object VaultLocks {
    private val locks = ConcurrentHashMap<String, ReentrantLock>()
    fun <T> with(vaultId: String, block: () -> T): T {
        val lock = locks.computeIfAbsent(vaultId) { ReentrantLock() }
        lock.lock()
        try {
            return block()
        } finally {
            lock.unlock()
        }
    }
}
