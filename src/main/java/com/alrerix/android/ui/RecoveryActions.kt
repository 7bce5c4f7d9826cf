package com.alrerix.android.ui

/** Callbacks for the recovery choices; each defaults to a no-op. */
class RecoveryActions(
    val proceed: () -> Unit = {},
    val undo: () -> Unit = {},
    val choose: (Long) -> Unit = {},
    val safe: () -> Unit = {},
    val normal: () -> Unit = {},
    val share: () -> Unit = {},
)
