/*
 * Holds Compose-observable state for a WebView-hosted editor and forwards commands to the page's
 * window.__whisperEditor object as JSON. Insertions wait for completion through callbacks keyed by
 * deliveryId. inserted resolves one callback, and abandonInserts fails every pending one.
 */
package com.alrerix.android.editor

import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * Also observes the screen's lifecycle: when the screen stops, a ready page is asked to save.
 */
class EditorController internal constructor() : DefaultLifecycleObserver {
    var ready by mutableStateOf(false)
        internal set
    var error by mutableStateOf("")
        internal set
    /**
     * When this is non-null the renderer has been lost, and commands are dropped.
     */
    var rendererGone by mutableStateOf<String?>(null)
        internal set
    var scrollY by mutableIntStateOf(0)
        internal set
    var pageHeight by mutableIntStateOf(0)
        internal set
    var range = false
        internal set

    internal var view: WebView? = null
    internal var lastDark: Boolean? = null
    internal var lastEditable: Boolean? = null
    /**
     * Each pending insert's completion callback is removed before it is invoked, so it runs at
     * most once.
     */
    internal val inserts = ConcurrentHashMap<String, (String?) -> Unit>()
    var selectionMenu: List<EditorMenuItem> = emptyList()
    var cursorMenu: List<EditorMenuItem> = emptyList()

    fun command(
        id: String,
        value: Any? = null,
        extra: JSONObject = JSONObject(),
    ) {
        // A copy is built from extra's JSON text, so the caller's object is not modified. The id
        // and value keys overwrite any same-named keys in extra.
        val payload = JSONObject(extra.toString())
            .put("id", id)
            .put("value", value ?: JSONObject.NULL)
        if (rendererGone == null) {
            view?.evaluateJavascript("window.__whisperEditor?.command($payload)", null)
        }
    }

    fun blockDragAt(
        id: String,
        windowX: Double,
        windowY: Double,
    ) {
        val item = view ?: return
        val location = IntArray(2)
        item.getLocationInWindow(location)
        // Window pixels become view-relative CSS pixels. For example, windowX 500, view left 100
        // and density 2.5 give x = 160.
        val density = item.resources.displayMetrics.density.toDouble()
        command(id, null, JSONObject()
            .put("x", (windowX - location[0]) / density)
            .put("y", (windowY - location[1]) / density))
    }

    fun insert(insertion: NoteInsertion, done: (String?) -> Unit) {
        if (view == null || !ready || rendererGone != null) {
            done("editor_not_ready")
            return
        }
        // A second insert with the same deliveryId replaces the first, whose callback receives
        // "insert_superseded".
        inserts.put(insertion.deliveryId, done)?.invoke("insert_superseded")
        command("insert", null, insertion.command())
    }

    fun refreshMenu() {
        (view as? EditorWebView)?.actionMode?.invalidate()
    }

    internal fun rangeChanged(selected: Boolean) {
        // The action menu is invalidated only when the selection state actually flips.
        if (range != selected) {
            range = selected
            refreshMenu()
        }
    }

    internal fun inserted(event: JSONObject) {
        // A blank or missing error becomes null, which callers treat as success.
        inserts.remove(event.optString("deliveryId"))?.invoke(
            event.optString("error").ifBlank { null },
        )
    }

    internal fun abandonInserts(reason: String) {
        // The keys are snapshotted first. A callback already resolved by inserted yields null from
        // remove and is skipped.
        inserts.keys.toList().forEach { inserts.remove(it)?.invoke(reason) }
    }

    override fun onStop(owner: LifecycleOwner) {
        // A page that is not ready has nothing to save yet.
        if (ready) command("flush")
    }
}
