package com.alrerix.android.overlay

/** Checks of accessibility events against a kept selection. `object` = pure and stateless. */
internal object SelectionKeep {
    /** A source-less event matches when it is the same node, the same window or the same app. */
    fun dropOnEmpty(kept: KeptSelection, app: String?, windowId: Int, sameNode: Boolean): Boolean =
        sameNode || windowId == kept.windowId || app == kept.app

    /** A click matches only in the same app and when the selection exposes no range. */
    fun dropOnClick(kept: KeptSelection, app: String?): Boolean =
        !kept.exposesRange && app == kept.app

    /** The text still has the captured length. */
    fun sameText(kept: KeptSelection, length: Int): Boolean = length == kept.textLength
}
