package com.alrerix.android.ui

/** Access-hub callbacks bundled together, each defaulting to a no-op.
 *  [exchange] receives a deep-link one-time code. */
class AccessActions(
    val open: (Access.Page) -> Unit = {},
    val exchange: (String) -> Unit = {},
    val mail: () -> Unit = {},
    val closeGuide: () -> Unit = {},
)
