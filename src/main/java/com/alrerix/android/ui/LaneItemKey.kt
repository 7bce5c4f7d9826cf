/*
 * Turns a key function of index and item into an index-only key lookup.
 */
package com.alrerix.android.ui

class LaneItemKey(
  private val key: (Int, Any?) -> Any?,
  private val items: List<*>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return key(index, items[index])
  }
}
