/*
 * Runs a locally bundled editor page inside a WebView and acts as its only backend. Page requests
 * are intercepted: journal recovery, journal appends and media are answered from app storage,
 * other paths come from packaged assets, and anything off the allowed origin or not a GET is
 * refused. Page messages arrive through a named web message listener, run one at a time on a
 * worker thread, and are answered or mirrored into the controller on the main thread. Drawing
 * storage and uploads run on a second executor. Each stage re-runs checkScope, so work fails after
 * close, renderer loss or a scope change.
 */
package com.alrerix.android.editor

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.net.toUri
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.documents.uploadAttachment
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Call start once and close once when done; event receives page payloads and the host's own error,
 * recovered and rendererGone events.
 */
internal class EditorHost(
    private val context: Context,
    private val view: WebView,
    private val journal: EditorDocument,
    private val controller: EditorController,
    private val lazy: Boolean,
    private val activeScope: () -> Boolean,
    private val event: (JSONObject) -> Unit
) {
    /**
     * Volatile because worker threads read them through checkScope. Nothing here sets active back
     * to true, so after a renderer loss every later request fails.
     */
    @Volatile private var closed = false
    @Volatile private var active = true
    /**
     * Read and set only inside worker tasks, which run one at a time, so two replay failures
     * cannot both trigger a reload.
     */
    private var recovering = false
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Keeps slow drawing uploads from delaying journal writes queued on worker.
     */
    private val drawingWorker = Executors.newSingleThreadExecutor()
    private val mainThread = Handler(Looper.getMainLooper())
    /**
     * Built only on first use, so it is never opened if mediaStore is set before any media
     * request.
     */
    private val accountMedia by lazy { EditorMedia.forAccount(context) }
    // When set, takes the place of the account-scoped media store.
    internal var mediaStore: EditorMedia? = null
    /**
     * Re-read on every access, so a later mediaStore assignment redirects subsequent media
     * requests.
     */
    private val media: EditorMedia get() = mediaStore ?: accountMedia
    /**
     * A request for /assets/editor/index.html is served from the packaged asset editor/index.html.
     */
    private val loader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()
    /**
     * Throws IllegalStateException with message account_changed; callers turn it into a 400
     * response or an ok false reply.
     */
    fun checkScope() {
        if (closed || !active || !activeScope()) error("account_changed")
    }

    fun start() {
        // With storage, file and content access, mixed content and popups disabled, the page
        // reaches data only through intercepted endpoints and the message channel.
        view.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        // This setting is static and covers every WebView in the process.
        WebView.setWebContentsDebuggingEnabled(false)
        view.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url
                if (!originAllowed(url.toString()) || request.method != "GET") return response(
                    403,
                    "blocked_origin"
                )
                // Replay and live durability must stop before an asset, media, or stored byte is read.
                return try {
                    checkScope()
                    // A missing message parameter fails requireNotNull, and a message whose kind
                    // is not append fails parse; both end as a 400.
                    when (url.path) {
                        "/journal/recovery" -> response(200, journal.recovery().toString())
                        "/journal/append" -> response(
                            200,
                            journal.write(
                                parse(requireNotNull(url.getQueryParameter("message")), "append")
                            ).toString()
                        )

                        "/media" -> media.response(url.getQueryParameter("u"))
                        else -> loader.shouldInterceptRequest(url) ?: response(
                            404,
                            "asset_unavailable"
                        )
                    }
                } catch (error: Exception) {
                    // Every exception, including a scope failure, becomes a durability error and a
                    // 400 with body journal_rejected.
                    fail(error)
                    response(400, "journal_rejected")
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures count as durability errors; a failed subresource yields
                // a non-durability error event.
                fail(IllegalStateException(error.description.toString()), request.isForMainFrame)
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail) =
                rendererGone(detail.didCrash())

            // Returning true cancels every navigation the page starts, keeping it on the editor
            // document.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest) = true
        }
        view.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(message: ConsoleMessage): Boolean {
                // Console errors become non-durability error events; returning true marks every
                // console message as handled.
                if (message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) fail(
                    IllegalStateException(
                        message.message()
                    ),
                    false
                )
                return true
            }
        }
        // check's message lambda is inlined, so this return leaves start itself: the listener is
        // never added and the page never loaded.
        check(WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            fail(IllegalStateException("secure_channel_unavailable"))
            return
        }
        WebViewCompat.addWebMessageListener(
            view,
            "WhisperEditor",
            setOf(ORIGIN)
        ) { _, message, source, isMainFrame, reply ->
            if (!isMainFrame || !originAllowed(source.toString())) return@addWebMessageListener
            worker.runUnlessClosed {
                // Stays -1 unless a compact request gets as far as reading its requestId, so a
                // malformed message is answered with requestId -1.
                var requestId = -1
                val answer = try {
                    checkScope()
                    val request = parse(requireNotNull(message.data))
                    // Events never reach the common reply at the end: drawingStore is answered by
                    // drawing, other events get no reply.
                    if (request.getString("kind") == "event") {
                        val payload = request.getJSONObject("payload")
                        if (payload.optString("type") == "drawingStore") {
                            // Drawing IO runs on its own executor.
                            drawing(payload) { out ->
                                mainThread.post {
                                    if (!closed) {
                                        try {
                                            reply.postMessage(out.toString())
                                        } catch (error: Exception) {
                                            fail(error)
                                        }
                                    }
                                }
                            }
                            return@runUnlessClosed
                        }
                        if (payload.optString("type") == "replayFailed") {
                            Log.e("LocalEditor", "Editor replay failed: ${payload.optString("message")}")
                            // Only the first replay failure acts, since nothing here clears
                            // recovering; later ones are only logged.
                            if (recovering) return@runUnlessClosed
                            recovering = true
                            // discardEngine finishes on the worker before the reload is posted;
                            // its result is sent as kept in the recovered event.
                            val kept = journal.discardEngine()
                            mainThread.post { if (!closed) { view.loadUrl("$START?lazy=$lazy"); event(JSONObject().put("type", "recovered").put("kept", kept)) } }
                            return@runUnlessClosed
                        }
                        mainThread.post {
                            if (!closed) {
                                // Controller fields change only on the main thread while open;
                                // ready also clears an earlier rendererGone reason.
                                if (payload.optString("type") == "ready") { controller.ready = true; controller.rendererGone = null }
                                // An error event counts as durability unless its payload sets
                                // durability to false.
                                if (payload.optString("type") == "error" && payload.optBoolean("durability", true)) controller.error = payload.optString("message")
                                if (payload.optString("type") == "saved") controller.error = ""
                                if (payload.optString("type") == "inserted") controller.inserted(payload)
                                if (payload.optString("type") == "range") controller.rangeChanged(payload.optBoolean("range"))
                                event(payload)
                            }
                        }
                        return@runUnlessClosed
                    }
                    // parse allows only append, compact and event here, so an append message fails
                    // this require.
                    require(request.getString("kind") == "compact")
                    requestId = request.getInt("requestId")
                    journal.write(request)
                } catch (error: Exception) {
                    fail(error)
                    JSONObject().put("ok", false).put("error", error.message)
                }
                // Added on success and failure alike: a compact with requestId 7 that fails in
                // write still answers ok false with requestId 7.
                answer.put("requestId", requestId)
                mainThread.post {
                    if (!closed) {
                        try {
                            reply.postMessage(answer.toString())
                        } catch (error: Exception) {
                            fail(error)
                        }
                    }
                }
            }
        }
        worker.runUnlessClosed {
            // The page loads only after journal.recovery returns without throwing; otherwise fail
            // reports the error and nothing loads.
            try { checkScope(); journal.recovery(); mainThread.post { if (!closed) view.loadUrl("$START?lazy=$lazy") } }
            catch (error: Exception) { fail(error) }
        }
    }

    private fun drawing(payload: JSONObject, answer: (JSONObject) -> Unit) {
        drawingWorker.runUnlessClosed {
            // callId is echoed under the key drawing, so the page can match the answer even when
            // the op fails.
            val out = JSONObject().put("drawing", payload.optString("callId"))
            try {
                checkScope()
                // Without an owner the page gets ok false with error signed_out.
                val owner = requireNotNull(CaptureRuntime.owner(context)) { "signed_out" }
                // Drawing files are kept per signed-in account.
                val store = DrawingFiles.forAccount(context.filesDir, owner)
                val key = payload.optString("key")
                val value = when (payload.getString("op")) {
                    "get" -> store.get(key) ?: JSONObject.NULL
                    "upload" -> upload(payload.getString("data"), owner)
                    "put" -> {
                        store.put(key, payload.getString("value"))
                        true
                    }
                    "append" -> {
                        store.append(key, payload.getString("line"))
                        true
                    }
                    "lines" -> JSONArray(store.lines(key))
                    "owner" -> owner
                    else -> throw IllegalArgumentException("drawing_op")
                }
                // Checked again after the IO so a result finished after close or a scope change is
                // reported as a failure.
                checkScope()
                out.put("ok", true).put("value", value)
            } catch (error: Exception) {
                Log.e("LocalEditor", "Drawing call failed", error)
                out.put("ok", false).put("error", error.message ?: "drawing_failed")
            }
            // Called on success and failure alike, so each drawing call that runs produces one
            // answer.
            answer(out)
        }
    }

    private fun upload(data: String, owner: String): String {
        val bytes = Base64.decode(data, 0)
        // Size must be from 9 to 104,857,600 (100 × 1024 × 1024) bytes and begin with the eight
        // PNG bytes; an eight-byte input fails with drawing_png.
        require(bytes.size in 9..104_857_600 && bytes.copyOfRange(
            0,
            8
        ).contentEquals(PNG)
        ) { "drawing_png" }
        val staged = File(context.cacheDir, "drawing-${UUID.randomUUID()}.png")
        return try {
            staged.writeBytes(bytes)
            uploadAttachment(context, staged, staged.name, "image/png", owner).url.ifBlank {
                error(
                    "drawing_url_missing"
                )
            }
        } finally {
            // Deleted whether the upload succeeds, returns a blank URL or throws.
            staged.delete()
        }
    }

    private fun parse(raw: String, kind: String? = null): JSONObject {
        // Checked before JSON parsing, so an oversize message is rejected without building an
        // object.
        require(raw.length <= MAX_MESSAGE_CHARS) { "message_too_large" }
        val request = JSONObject(raw)
        // A message with version 2, or a documentId other than journal.noteId, fails with
        // document_or_version.
        require(
            request.getInt("version") == 1 &&
                request.getString("documentId") == journal.noteId
        ) { "document_or_version" }
        require(
            request.getString("kind") in
                setOf("append", "compact", "event")
        ) { "kind" }
        // With kind given, the endpoint fixes it: a compact message sent to /journal/append passes
        // the set check but fails here.
        require(kind == null || request.getString("kind") == kind)
        // The result is ignored; a missing or non-object payload fails here.
        request.getJSONObject("payload")
        return request
    }

    /**
     * Logs on the calling thread, then posts to the main thread; durability false leaves
     * controller.error unchanged.
     */
    private fun fail(error: Exception, durability: Boolean = true) = Log.e(
        "LocalEditor",
        "Local editor failed",
        error
    ).also {
        mainThread.post {
            if (!closed) {
                val message = error.message ?: "local_editor_error"
                if (durability) controller.error = message
                event(
                    JSONObject().put("type", "error").put(
                        "message",
                        message
                    ).put("durability", durability)
                )
            }
        }
    }

    /**
     * Returning true reports the renderer loss as handled by the app; clearing active makes later
     * requests fail checkScope although the host is not closed.
     */
    internal fun rendererGone(crashed: Boolean): Boolean {
        val reason = if (crashed) "crash" else "memory"
        android.util.Log.e("LocalEditor", "Editor renderer gone: $reason")
        active = false
        if (!closed) {
            controller.ready = false
            controller.abandonInserts("renderer_gone")
            controller.rendererGone = reason
            event(JSONObject().put("type", "rendererGone").put("reason", reason))
        }
        return true
    }

    fun close() {
        // Set first so callbacks already posted and tasks already queued see it before the view is
        // destroyed.
        closed = true
        active = false
        controller.abandonInserts("editor_closed")
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            try {
                WebViewCompat.removeWebMessageListener(view, "WhisperEditor")
            } catch (error: Exception) {
                Log.w("LocalEditor", "Listener already gone", error)
            }
        }
        view.destroy()
        // shutdown still runs queued tasks; they fail at checkScope because closed is set.
        worker.shutdown()
        drawingWorker.shutdown()
    }

    companion object {
        const val ORIGIN = "https://appassets.androidplatform.net"
        const val START = "$ORIGIN/assets/editor/index.html"
        const val MAX_MESSAGE_CHARS = 32 * 1024 * 1024
        private val PNG =
            byteArrayOf(
                0x89.toByte(),
                'P'.code.toByte(),
                'N'.code.toByte(),
                'G'.code.toByte(),
                13,
                10,
                26,
                10
            )
        fun originAllowed(value: String): Boolean = value.toUri().let { it.scheme == "https" && it.authority == "appassets.androidplatform.net" }

        /**
         * Every host-made response is JSON with no-store caching; 200 carries reason OK and any
         * other code Rejected.
         */
        private fun response(
            code: Int,
            body: String
        ) = WebResourceResponse(
            "application/json",
            "UTF-8",
            code,
            if (code == 200) "OK" else "Rejected",
            mapOf("Cache-Control" to "no-store"),
            body.toByteArray().inputStream()
        )
    }
}
