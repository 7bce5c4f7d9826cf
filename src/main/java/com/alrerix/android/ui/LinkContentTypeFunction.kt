/*
 * Adapts a per-link content-type function to an index-based lookup; null results pass through
 * unchanged.
 */
package com.alrerix.android.ui

private class LinkContentTypeFunction(
  private val contentType: (EntityLink) -> Any?,
  private val items: List<EntityLink>,
) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
