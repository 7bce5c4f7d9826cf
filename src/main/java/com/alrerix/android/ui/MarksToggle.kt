/*
 * Binds the editor state and dock so that toggleEditorDock can be passed anywhere an (EditorPage)
 * -> Unit callback is expected.
 */
package com.alrerix.android.ui

/** Forwards the tapped page to the keyboard dock's toggle. */
internal class MarksToggle(
    private val state: EditorUiState,
    private val dock: KeyboardDockState,
) : (EditorPage) -> Unit {
    override fun invoke(page: EditorPage) = toggleEditorDock(state, dock, page)
}
