/*
 * Adapts a per-link key function to an index-based lookup over items.
 */
package com.alrerix.android.ui

private class LinkKeyFunction(
  private val key: (EntityLink) -> Any,
  private val items: List<EntityLink>,
) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(items[index])
}
