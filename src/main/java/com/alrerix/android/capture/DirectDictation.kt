/*
 * Keeps one process-wide DictationSender tied to the current CaptureRuntime store and builds a new
 * one when that store instance changes. Uploads run on a single named worker thread, so they
 * happen one at a time in submission order. sealed records a chunk in the store before handing it
 * to the sender. warm refreshes the session and opens a connection ahead of use, throttled to once
 * per 30 seconds.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.SessionManager
import com.alrerix.android.net.TranscribeRepository
import com.alrerix.android.work.RetranscribeWorker
import java.util.concurrent.Executors
import okhttp3.Request

/**
 * Wires the capture pipeline to the direct dictation sender. Sealed chunks are queued
 * in the store first, then submitted.
 */
object DirectDictation {
    internal var HEALTH_URL = "https://api.voiceapp.example/health"
    /**
     * The sender and the store it was built for; both are volatile so the lock-free fast path sees
     * published values.
     */
    @Volatile private var sender: DictationSender? = null
    @Volatile private var senderStore: CaptureStore? = null
    // Last time the phone was warmed: at most one session check and one
    // health probe per half minute.
    @Volatile private var warmedAt = 0L
    private val executor by lazy {
        Executors.newSingleThreadExecutor { task ->
            Thread(task, "voiceapp-dictate")
        }
    }

    fun get(context: Context): DictationSender {
        val existingStore = senderStore
        val existing = sender
        // Identity comparison: a new store instance forces a rebuild, even if an equal store
        // exists.
        if (existing != null && existingStore === CaptureRuntime.get(context).store) return existing
        return synchronized(this) {
            val current = sender
            // Checked again under the lock so that racing callers build only one sender.
            if (current != null && senderStore === CaptureRuntime.get(context).store) return@synchronized current
            val app = context.applicationContext
            TechLog.init(app)
            val store = CaptureRuntime.get(app).store
            DictationSender(
                store = store,
                run = { id, chunkId -> TranscribeRepository.queue(app).run(id, chunkId) },
                fallback = { RetranscribeWorker.schedule(app) },
                executor = executor,
                log = { message -> TechLog.i("dictlat", message) },
                live = LiveDictation::owns,
            ).also {
                sender = it
                senderStore = store
            }
        }
    }

    fun sealed(context: Context, sessionId: String, chunkId: String, owner: String) {
        // The chunk is stored first because deliver drops any chunk it cannot find or that is not
        // pending.
        CaptureRuntime.get(context).store.queueSealedChunk(sessionId, chunkId, owner)
        get(context).send(sessionId, chunkId)
    }

    /**
     * Refreshes the session and probes the health endpoint on a background thread,
     * at most once every 30 seconds and only when there is an owner.
     */
    fun warm(context: Context) {
        val now = System.currentTimeMillis()
        // Warmed at 10_000 and called at 35_000 gives 25_000 < 30_000, so it returns; a call at
        // 40_000 proceeds.
        if (now - warmedAt < 30_000) return
        if (CaptureRuntime.owner(context) == null) return
        // The time is set before the thread starts, so callers inside the window return even if
        // the warm-up later fails.
        warmedAt = now
        val app = context.applicationContext
        Thread({
            try {
                // Each step catches its own failure, so the health probe still runs when the
                // session refresh throws.
                SessionManager.ensureFreshOnOpen(app, 300)
            } catch (error: Exception) {
                TechLog.w("dictlat", "session warm-up failed", error)
            }
            try {
                ApiClient.http.newCall(
                    Request.Builder().url(HEALTH_URL).get().build(),
                ).execute().close()
            } catch (error: Exception) {
                TechLog.w("dictlat", "connection warm-up failed", error)
            }
        }, "voiceapp-warm").start()
    }
}
