/*
 * Folds a note's pending editor journal steps into its body by mounting an editor off screen and
 * asking it to flush, then reports whether any steps remain. A worker thread calls fold, which
 * takes a per-note lock from folding, so only one fold runs for a note at a time. foldOnce builds
 * the WebView and EditorHost on the main thread. It then waits on a latch until the editor reports
 * flushed, an error, a lost renderer or the timeout, and closes the host on the main thread. The
 * editor count in LocalNotesStore is raised before mounting and lowered only after the close, and
 * a deferred remote body is adopted once that count reaches zero.
 */
package com.alrerix.android.editor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.alrerix.android.local.LocalNotesStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Mounts the editor in a background WebView so a note's pending journal steps fold into its body.
 * Skipped while an editor is already mounted for the note; the mount is counted in openInEditor
 * for as long as the fold runs.
 */
object JournalFolder {
    private const val TAG = "JournalFolder"
    /**
     * Lock objects keyed by note id, created on first use and never removed here, so a note always
     * maps to the same lock.
     */
    private val folding = ConcurrentHashMap<String, Any>()

    /** @throws IllegalStateException when called on the main thread (no waiting there). */
    fun fold(
        context: Context,
        store: LocalNotesStore,
        noteId: String,
        timeoutMs: Long = 30_000L,
    ): Boolean {
        check(Looper.myLooper() != Looper.getMainLooper()) { "fold_on_main_thread" }
        val token = folding.computeIfAbsent(noteId) { Any() }
        // Local lock: one WebView per note at a time, regardless of caller.
        return synchronized(token) { foldOnce(context, store, noteId, timeoutMs) }
    }

    private fun foldOnce(
        context: Context,
        store: LocalNotesStore,
        noteId: String,
        timeoutMs: Long,
    ): Boolean {
        // With no pending steps the call succeeds without creating a WebView.
        if (!store.editorStepsPending(noteId)) return true
        // An editor is already mounted for this note.
        if ((LocalNotesStore.openInEditor[noteId] ?: 0) > 0) return false
        val main = Handler(Looper.getMainLooper())
        val settled = CountDownLatch(1)
        // Assigned on the main thread and read later in the posted close; it stays null if
        // construction threw, and then close is skipped.
        var host: EditorHost? = null
        LocalNotesStore.editorOpened(noteId)
        try {
            main.post {
                try {
                    val webView = WebView(context.applicationContext)
                    val controller = EditorController().also { it.view = webView }
                    host = EditorHost(
                        context.applicationContext,
                        webView,
                        EditorJournal(store, noteId),
                        controller,
                        true,
                        { true },
                        { event ->
                            when (event.optString("type")) {
                                "ready" -> controller.command("flush")
                                "flushed" -> settled.countDown()
                                // Durability errors settle too: the pending state is checked
                                // again once the editor is closed.
                                "error" -> if (event.optBoolean("durability", true)) settled.countDown()
                                "rendererGone" -> settled.countDown()
                            }
                        },
                    ).also { it.start() }
                } catch (error: Exception) {
                    Log.e(TAG, "Editor unavailable", error)
                    settled.countDown()
                }
            }
            // The await result is ignored: a timeout falls through to the close, and the final
            // pending check decides the return value.
            settled.await(timeoutMs, TimeUnit.MILLISECONDS)
        } finally {
            val closed = CountDownLatch(1)
            main.post {
                try {
                    host?.close()
                } finally {
                    closed.countDown()
                }
            }
            // Unmount on the main thread before the editor count is released.
            closed.await(5, TimeUnit.SECONDS)
            LocalNotesStore.editorClosed(noteId)
            // Adopt a deferred remote body once no editor holds the note any more.
            try {
                if (store.remoteWaiting(noteId) != null &&
                    (LocalNotesStore.openInEditor[noteId] ?: 0) == 0
                ) store.adoptRemote(noteId)
            } catch (error: Exception) {
                Log.e(TAG, "Deferred remote body kept for the next sync", error)
                store.recordState("error", "remote_waiting")
            }
        }
        // True only if the flush actually cleared the journal, so a timeout or a durability error
        // leaves false while steps remain.
        return !store.editorStepsPending(noteId)
    }
}
