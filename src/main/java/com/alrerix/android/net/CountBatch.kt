/*
 * Counts views per day up to a cap and queues them per key until a write takes them. add and count
 * decide and enqueue in one step, drain removes entries in insertion order, and restore merges a
 * failed batch back. currentDay and resume let the day counter outlive the object, and every
 * method is synchronized on the instance.
 */
package com.alrerix.android.net

import java.time.LocalDate

/**
 * Daily views counted on the phone, pending their write to Convex.
 *
 * Counting a view against today's limit and queueing it are one decision, so the
 * two can never disagree.
 */
class CountBatch(
    private val cap: Int = 1000,
    private val today: () -> LocalDate = { LocalDate.now() },
) {
    // Null until the first count or resume, and compared with today() on each count.
    private var day: LocalDate? = null
    private var counted = 0
    private val pending = LinkedHashMap<String, Int>()

    /** Count and queue one view. True when it was counted and the queue was empty
     *  before this call. */
    @Synchronized
    fun add(key: String): Boolean {
        val wasEmpty = pending.isEmpty()
        // wasEmpty is read before counting; a view refused by the cap returns false even when the
        // queue was empty.
        return count(key) && wasEmpty
    }

    /** Count one view against today's cap and queue it under [key]. False once the
     *  cap is reached; the counter restarts when the day changes. */
    @Synchronized
    fun count(key: String): Boolean {
        val date = today()
        // A new day resets only counted; views queued yesterday stay pending.
        if (date != day) { day = date; counted = 0 }
        if (counted >= cap) return false
        counted++
        pending[key] = (pending[key] ?: 0) + 1
        return true
    }

    /** Take up to [limit] entries off the queue for the next write. */
    @Synchronized
    fun drain(limit: Int = Int.MAX_VALUE): Map<String, Int> {
        val batch = LinkedHashMap<String, Int>()
        val iterator = pending.entries.iterator()
        // limit counts keys, not views: with limit 2 and queued a=3, b=1, c=5, the batch takes a
        // and b and c stays queued.
        while (iterator.hasNext() && batch.size < limit) {
            val (key, n) = iterator.next(); batch[key] = n; iterator.remove()
        }
        return batch
    }

    @Synchronized
    fun clear() = pending.clear()

    @Synchronized
    fun snapshot(): Map<String, Int> = LinkedHashMap(pending)

    @Synchronized
    fun isEmpty(): Boolean = pending.isEmpty()

    /** The counter's own day and count, for durable storage. Null once the day rolls. */
    @Synchronized
    fun currentDay(): Pair<LocalDate, Int>? =
        day?.takeIf { it == today() }?.let { it to counted }

    /** Restore the day counter without touching the queue. A day other than today,
     *  or a count no larger than the one already held for that day, is ignored. */
    @Synchronized
    fun resume(day: LocalDate, count: Int) {
        // Holding today at 4, resume(today, 7) sets 7 while resume(today, 3) is ignored; a held
        // earlier day is replaced by any count for today.
        if (day == today() && (this.day != day || counted < count)) {
            this.day = day
            counted = count
        }
    }

    /** Drop the held day and its count. */
    @Synchronized
    fun forgetDay() { day = null; counted = 0 }

    /** Put a batch back after a failed flush so the views are not lost. */
    @Synchronized
    fun restore(counts: Map<String, Int>) = counts.forEach { (k, n) -> pending[k] = (pending[k] ?: 0) + n }
}
