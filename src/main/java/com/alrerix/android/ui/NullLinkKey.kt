/*
 * Returns null for every link, so all link rows share one content type.
 */
package com.alrerix.android.ui

/** Default content type for link rows: none. */
private object NullLinkKey : (Any) -> Any? {
  override fun invoke(link: Any): Any? = null
}
