/*
 * Gives pairs with a null card the type "hole" and all others "flowCard"; every item must be a
 * Pair.
 */
package com.alrerix.android.ui

class LaneItemType(
  private val items: List<*>
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? {
    return if ((items[index] as Pair<*, *>).second == null) "hole" else "flowCard"
  }
}
