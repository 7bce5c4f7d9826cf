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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.alrerix.android.local.LocalNotesStore
import com.alrerix.android.ui.EditorUnsupported
import java.util.concurrent.ExecutorService
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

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

/*
 * Shows a note editor inside a WebView in Compose, or a recovery screen when EditorSupport reports
 * the device unsupported. LocalEditorView turns a note in LocalNotesStore into a document factory
 * and passes it to EditorDocumentView. EditorDocumentView takes a WebView from EditorWarmup, links
 * it both ways with the EditorController, and starts an EditorHost stored in the view's tag. When
 * the view is released, the controller state is cleared and the host is closed. The menu helpers
 * fill one menu group from the controller's selection or cursor items.
 */
/**
 * Group id given to every item addEditorMenu adds, so one removeGroup call clears them all.
 */
const val EDITOR_MENU_GROUP = 0x5741

// activeScope is read through updated state, so the host always calls the latest lambda.
@Composable
fun LocalEditorView(
    store: LocalNotesStore,
    noteId: String,
    controller: EditorController,
    dark: Boolean,
    editable: Boolean,
    modifier: Modifier = Modifier,
    activeScope: () -> Boolean = { true },
    lazy: Boolean = true,
    onEvent: (JSONObject) -> Unit = {}
) {
    // Keyed on store and noteId, so the factory lambda survives recomposition and changes only
    // when the note changes; each call builds a new EditorJournal.
    val document: () -> EditorDocument = remember(store, noteId) { { EditorJournal(store, noteId) } }
    EditorDocumentView(
        document = document,
        controller = controller,
        dark = dark,
        editable = editable,
        modifier = modifier,
        activeScope = activeScope,
        lazy = lazy,
        onEvent = onEvent
    )
}

/**
 * Takes a factory rather than a document, so each created view gets its own document when the host
 * is built.
 */
@Composable
fun EditorDocumentView(
    document: () -> EditorDocument,
    controller: EditorController,
    dark: Boolean,
    editable: Boolean,
    modifier: Modifier = Modifier,
    activeScope: () -> Boolean = { true },
    lazy: Boolean = true,
    onEvent: (JSONObject) -> Unit = {}
) {
    // The factory runs once per view, so it captures these holders rather than the parameters and
    // still reaches the newest callbacks after recomposition.
    val eventCallback = rememberUpdatedState(onEvent)
    val scopeCheck = rememberUpdatedState(activeScope)
    val context = LocalContext.current
    // Checked once for the lifetime of this composition.
    val supported = remember { EditorSupport.supported(context) }
    if (!supported) {
        // Reads the body field of the document's recovery JSON; org.json's getString throws if
        // body is absent.
        val recovery = remember(document) { suspend { document().recovery().getString("body") } }
        EditorUnsupported(recovery, modifier)
        return
    }
    // onRelease resets ready and sets lastDark and lastEditable to null, so the next view must
    // become ready again and then gets both values resent.
    AndroidView(
        factory = { ctx ->
            // Normally the warmed page.
            val webView = EditorWarmup.take(ctx)
            val host = EditorHost(
                context = ctx,
                view = webView,
                journal = document(),
                controller = controller,
                lazy = lazy,
                activeScope = { scopeCheck.value() },
                event = { eventCallback.value(it) }
            )
            controller.view = webView
            webView.controller = controller
            // Seed the cached scroll offset.
            controller.scrollY = webView.scrollY
            // Mirror scrolls into the controller cache.
            webView.setOnScrollChangeListener { _, _, scrollY, _, _ ->
                controller.scrollY = scrollY
            }
            webView.tag = host
            host.start()
            webView
        },
        modifier = modifier.fillMaxSize(),
        onRelease = { webView ->
            controller.lastDark = null
            controller.lastEditable = null
            controller.ready = false
            // Detach the controller and the view from each other; restart scroll state from the top.
            controller.view = null
            webView.controller = null
            controller.scrollY = 0
            controller.pageHeight = 0
            webView.setOnScrollChangeListener(null)
            (webView.tag as EditorHost).close()
        },
        update = {
            // Pushes theme and editability only when they differ from what the page last got.
            if (controller.ready) {
                // With lastDark null, the first ready update always sends theme; sending dark=true
                // twice in a row issues only one command.
                if (controller.lastDark != dark) {
                    controller.lastDark = dark
                    controller.command("theme", dark)
                }
                if (controller.lastEditable != editable) {
                    controller.lastEditable = editable
                    controller.command("editable", editable)
                }
            }
        }
    )
}

// Runs block on worker unless the worker is shut down or rejects it; returns whether it was queued.
fun ExecutorService.runUnlessClosed(block: () -> Unit): Boolean {
    // Returns early when the worker is already shut down; execute can still reject because of a
    // shutdown race or a full queue, and that case is caught below.
    if (isShutdown) {
        return false
    }
    return try {
        execute { block() }
        true
    } catch (e: RejectedExecutionException) {
        false
    }
}

fun addEditorMenu(
    menu: Menu,
    controller: EditorController
): List<EditorMenuItem> {
    // Uses selectionMenu when range is set, otherwise cursorMenu; the chosen list is returned so a
    // caller can map item id n back to items[n-1].
    val items = if (controller.range) controller.selectionMenu else controller.cursorMenu
    addEditorMenu(menu, items)
    return items
}

// Replaces the editor group with one secondary-category item per entry; item ids start at 1.
fun addEditorMenu(menu: Menu, items: List<EditorMenuItem>): Boolean {
    // Clearing the group first keeps repeated calls from stacking duplicate items.
    menu.removeGroup(EDITOR_MENU_GROUP)
    // The order value CATEGORY_SECONDARY plus index keeps list order; the third entry gets id 3
    // and order CATEGORY_SECONDARY + 2.
    items.forEachIndexed { index, item ->
        menu.add(EDITOR_MENU_GROUP, index + 1, Menu.CATEGORY_SECONDARY + index, item.label)
    }
    // False when the list is empty, even though the old group was still removed.
    return items.isNotEmpty()
}
