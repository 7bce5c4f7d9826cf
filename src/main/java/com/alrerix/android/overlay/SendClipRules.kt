/*
 * Picks the starting state of a clipboard send from text, sensitivity and sync.
 */
package com.alrerix.android.overlay

/** Decides how a clipboard send starts. */
internal object SendClipRules {
  /** Sensitive text is never sent; blank text has nothing to send; without sync the send is off. */
  fun start(text: String?, sensitive: Boolean, syncing: Boolean): SendClipState = when {
    // Checked first, so sensitive text yields PRIVATE even when blank.
    sensitive -> SendClipState.PRIVATE
    text.isNullOrBlank() -> SendClipState.NOTHING
    !syncing -> SendClipState.OFF
    else -> SendClipState.SENDING
  }
}
