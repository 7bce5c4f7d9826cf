/*
 * Tracks who wants the live connection and reports only the changes the client must hear.
 */
package com.alrerix.android.capture

import java.util.concurrent.ConcurrentHashMap

/** Who wants the live connection. */
internal class LiveHolders {
  private val holders = ConcurrentHashMap.newKeySet<String>()

  /**
   * Applies a change and returns whether the connection is wanted, or null when
   * the client need not be told: nobody wants it and it was never opened, or a
   * holder left without changing whether it is wanted.
   */
  @Synchronized
  fun change(holder: String, shown: Boolean, opened: Boolean): Boolean? {
    // When the bubble leaves while capture holds, wanted and now are both true, so null; when the
    // last holder leaves an opened client, false.
    val wanted = holders.isNotEmpty()
    if (shown) holders.add(holder) else holders.remove(holder)
    val now = holders.isNotEmpty()
    if (!now && !opened) return null
    if (!shown && now == wanted) return null
    return now
  }
}
