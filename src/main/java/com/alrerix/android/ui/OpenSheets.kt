/*
 * Tracks open sheets per window: each Hold registers an id against its root view while composed,
 * any queries the current root view, and Moved reports moves there.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

/**
 * Registry of the sheets that are open, keyed by the root view of the window they were
 * opened from.
 */
object OpenSheets {
    internal val holders = SheetHolders()

    /** True while any held sheet is open on the current root view. */
    val any: Boolean @Composable get() = holders.anyIn(LocalView.current.rootView)

    /**
     * Holds this composition open on its root view while it is composed. The hold is
     * re-registered when the root view or the registry's generation changes.
     */
    @Composable
    fun Hold() {
        val root = LocalView.current.rootView
        // Stays the same across recompositions, so each Hold keeps one id until it leaves
        // composition.
        val id = remember { Any() }
        val generation = holders.generation
        // On a key change the old onDispose runs first, so close precedes the new open.
        DisposableEffect(root, generation) {
            holders.open(id, root)
            onDispose { holders.close(id) }
        }
    }

    /**
     * Reports to the registry that the content on this root view has moved, once for each
     * change of `place`.
     */
    @Composable
    fun Moved(vararg place: Any) {
        val root = LocalView.current.rootView
        // Runs on first composition too; with no arguments, only then.
        LaunchedEffect(*place) {
            holders.moved(root)
        }
    }
}
