/*
 * touched starts a hold on the wanted mute state; read keeps returning it until the page agrees,
 * holdMs passes or refused ends it.
 */
package com.alrerix.android.meeting

/**
 * Holds the mute state the user just touched until the page reports the same
 * state, or until `holdMs` has passed; then the page's state wins.
 */
class MicTouch(private val holdMs: Long = HOLD_MS) {
  private var wanted = false
  private var at = -1L

  fun touched(muted: Boolean, now: Long): Boolean {
    wanted = muted
    at = now
    return muted
  }

  /** The flip never took, so stop waiting for it. */
  fun refused() { at = -1L }

  fun read(page: Boolean, now: Long): Boolean {
    // E.g. after touched(true, 1000), read(false, 4000) gives true and read(false, 6000) gives
    // false.
    if (at < 0 || now - at >= holdMs) {
      at = -1
      wanted = page
      return page
    }
    if (page == wanted) at = -1
    return wanted
  }

  companion object {
    const val HOLD_MS = 5000L
  }
}
