/*
 * Draws one option row from an action and label pair, always with the view_kanban icon. Tapping
 * the row runs optionAction with the dismiss callback, the library callbacks, the state and that
 * action.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class LibraryOptionItem(
    private val items: List<Pair<String, String>>,
    private val dismiss: () -> Unit,
    private val cb: LibraryCallbacks,
    private val state: LibraryState,
) {
    @Composable
    operator fun invoke(
        it: LazyItemScope,
        i: Int,
    ) {
        val (action, label) = items[i]
        OptionRow(
            LibraryAction(
                icon = "view_kanban",
                onClick = remember(dismiss, cb, state, action) { optionAction(dismiss, cb, state, action) },
                label = label,
            ),
        )
    }
}
