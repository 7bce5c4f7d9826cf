/*
 * Judges from tool, hold, stage, age and service liveness whether a saved dictation is dropped.
 */
package com.alrerix.android.overlay

/**
 * Whether a persisted [CompanionProcess] is a dictation that should be
 * discarded instead of joined.
 *
 * Stale means `LISTENING` with no service alive to feed it, or anything still
 * `IDLE` once longer than [START_GRACE_MS] has passed since it was created.
 * Other stages are never stale.
 */
internal object StaleDictation {
  const val START_GRACE_MS: Long = 30_000

  const val TEXT_DEADLINE_MS: Long = 30_000

  fun stale(
    process: CompanionProcess,
    now: Long,
    serviceAlive: Boolean,
    held: Boolean,
  ): Boolean {
    // A held process, or one with another tool, is kept whatever its stage or age.
    if (process.tool != CompanionTool.DICTATE || held) return false
    return when (process.stage) {
      // The comparison is strict: created at 0, a process is kept at now 30_000 and stale at
      // 30_001.
      CompanionStage.IDLE -> now - process.createdAt > START_GRACE_MS
      CompanionStage.LISTENING -> !serviceAlive
      else -> false
    }
  }
}
