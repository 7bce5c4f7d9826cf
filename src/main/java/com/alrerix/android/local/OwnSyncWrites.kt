/*
 * Keeps a lock-guarded map from (shard, sequence) to record time. record adds entries from a JSON
 * marker and prunes old ones, while covers parses two cursors and checks every advanced gap
 * against that map.
 */
package com.alrerix.android.local

import org.json.JSONObject

/**
 * Tracks this device's own sync writes by (shard, sequence) so that a cursor advance made up
 * entirely of those writes can be recognised.
 *
 * The tracker is a SET, not a high-water mark: every position inside an advanced gap must have
 * been recorded individually. It lives in process memory only, so it is best-effort.
 */
object OwnSyncWrites {
  /**
   * Ten minutes in milliseconds. Entries age out only when record runs, because covers and clear
   * never prune.
   */
  private const val KEEP_MS = 10 * 60 * 1_000L

  /**
   * Widest per-shard gap that [covers] checks position by position; anything wider answers false.
   */
  private const val MAX_GAP = 500

  /**
   * Recorded own writes keyed by (shard, sequence), valued by the time they were recorded.
   * Bounded by WALL-CLOCK age, never by count: entries older than [KEEP_MS] are dropped.
   */
  private val written = LinkedHashMap<Pair<Int, Long>, Long>()

  @Synchronized
  fun record(marker: String?, now: Long = System.currentTimeMillis()) {
    // A null or unparsable marker is ignored rather than thrown.
    val obj = if (marker == null) return else runCatching { JSONObject(marker) }.getOrNull() ?: return
    if (!obj.has("shard") || !obj.has("sequence")) return
    written[obj.getInt("shard") to obj.getLong("sequence")] = now
    // Pruning after the insert means the new entry, at age zero, always survives.
    written.entries.removeIf { now - it.value > KEEP_MS }
  }

  /**
   * True when the previous cursor and the received one share the same partition and the same
   * number of positions, at least one position actually advances, and every NEWLY COVERED
   * position of each advanced entry was recorded as one of this device's own writes.
   * Conservative by construction: any unrecorded position in a gap, a partition/size mismatch,
   * a position that does not advance, a width beyond [MAX_GAP], or an unparsable cursor
   * answers false.
   */
  @Synchronized
  fun covers(from: String?, to: String): Boolean {
    if (from == null) return false
    val prev = positions(from) ?: return false
    val next = positions(to) ?: return false
    // Example: {"v":1,...} against {"v":2,...} gives the partitions "v=1" and "v=2", so the check
    // fails before any gap is read.
    if (prev.first != next.first || prev.second.size != next.second.size) return false
    var advanced = false
    for (i in prev.second.indices) {
      val (positionA, tagA) = prev.second[i]
      val (positionB, tagB) = next.second[i]
      if (positionA == positionB && tagA == tagB) continue
      // A changed entry whose position does not move forward never permits suppression.
      if (positionB <= positionA) return false
      // Example: moving from 10 to 511 is a width of 501, so the check fails without scanning.
      if (positionB - positionA > MAX_GAP) return false
      // The entry index i doubles as the shard key. Moving from 10 to 12 looks up (i, 11) and then
      // (i, 12).
      var covered = positionA + 1
      while (covered <= positionB) {
        // Every position inside the half-open gap must be ONE of OUR writes.
        if ((i to covered) !in written) return false
        if (covered == positionB) break
        covered++
      }
      advanced = true
    }
    // No forward movement at all: never suppress.
    return advanced
  }

  @Synchronized
  internal fun clear() {
    written.clear()
  }

  private fun positions(cursor: String): Pair<String, List<Pair<Long, Long>>>? = runCatching {
    val obj = JSONObject(cursor)
    val array = obj.getJSONArray("positions")
    // The partition is everything but the positions array.
    obj.remove("positions")
    // Keys are sorted so the same fields in any order yield the same partition string, e.g.
    // "a=1|b=x".
    val partition = obj.keys().asSequence().sorted().joinToString("|") { "$it=${obj.get(it)}" }
    partition to (0 until array.length()).map {
      val point = array.getJSONArray(it)
      // Each point is [position, tag]. A missing array or a non-numeric element makes runCatching
      // return null.
      point.getLong(0) to point.getLong(1)
    }
  }.getOrNull()
}
