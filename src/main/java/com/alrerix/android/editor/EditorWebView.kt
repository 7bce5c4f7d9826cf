/*
 * Pushes the WebView's rendered content height into the attached controller after each draw. For
 * floating text-selection toolbars only, it wraps the system callback so the editor's items are
 * added after the system ones. The wrapper stores the live ActionMode in actionMode and runs the
 * editor's own entries when their items are clicked. All other clicks go to the wrapped callback.
 */
package com.alrerix.android.editor

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.webkit.WebView

/**
 * WebView that reports its content height to the editor controller and
 * appends the editor's items to the floating text-selection toolbar.
 */
class EditorWebView(
    context: Context,
) : WebView(context) {
    internal var controller: EditorController? = null
    internal var actionMode: ActionMode? = null

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Because onDraw runs on every frame, the comparison means pageHeight is assigned only
        // when the height has changed.
        controller?.let { if (it.pageHeight != contentHeight) it.pageHeight = contentHeight }
    }

    /** Wraps only the floating (TYPE_FLOATING) toolbar; the system items
     *  are kept and the editor items are appended to them. */
    override fun startActionMode(
        callback: ActionMode.Callback?,
        type: Int,
    ): ActionMode? =
        if (type == ActionMode.TYPE_FLOATING && callback != null) {
            super.startActionMode(EditorMenu(callback), type)
        } else {
            super.startActionMode(callback, type)
        }

    private inner class EditorMenu(
        private val inner: ActionMode.Callback,
    ) : ActionMode.Callback2() {
        private var shown = emptyList<EditorMenuItem>()

        private fun extend(menu: Menu): Boolean {
            val controller = controller ?: return false
            // shown is replaced on every create and prepare pass, so click lookups always use the
            // list from the latest pass.
            shown = addEditorMenu(menu, controller)
            return shown.isNotEmpty()
        }

        override fun onCreateActionMode(
            mode: ActionMode,
            menu: Menu,
        ): Boolean {
            actionMode = mode
            val nice = inner.onCreateActionMode(mode, menu)
            // extend is placed before the || so it always runs. The mode proceeds if either the
            // editor or the wrapped callback wants it.
            return extend(menu) || nice
        }

        override fun onPrepareActionMode(
            mode: ActionMode,
            menu: Menu,
        ): Boolean {
            val nice = inner.onPrepareActionMode(mode, menu)
            return extend(menu) || nice
        }

        override fun onActionItemClicked(
            mode: ActionMode,
            item: MenuItem,
        ): Boolean {
            // Group id used for the editor's own menu items
            if (item.groupId != 22337) return inner.onActionItemClicked(mode, item)
            // Item ids are 1-based positions in shown, so id 1 selects shown[0]. An id with no
            // matching entry is still consumed, and nothing runs.
            val entry = shown.getOrNull(item.itemId - 1) ?: return true
            entry.run()
            if (entry.closes) mode.finish()
            return true
        }

        override fun onDestroyActionMode(mode: ActionMode) {
            // Clears the field only if it still holds this mode, so a newer mode stored meanwhile
            // is kept.
            if (actionMode == mode) actionMode = null
            inner.onDestroyActionMode(mode)
        }

        override fun onGetContentRect(
            mode: ActionMode,
            view: View,
            outRect: Rect,
        ) {
            (inner as? ActionMode.Callback2)?.onGetContentRect(mode, view, outRect)
                ?: super.onGetContentRect(mode, view, outRect)
        }
    }
}
