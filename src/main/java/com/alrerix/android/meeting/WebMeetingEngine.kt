/*
 * Hosts a meeting page in a configured WebView, grants its capture requests and keeps navigation
 * on allowed meeting hosts. A page script is injected at document start on a fixed set of meeting
 * origins. It posts strings through the waBridge listener to listener.message, and the app answers
 * through window.__waCommand with a JSON object. A main-frame load failure or loss of the renderer
 * ends in listener.gone. Construction fails without start-script and message-listener support, and
 * destroy must be the last call.
 */
package com.alrerix.android.meeting

import android.Manifest
import android.app.Activity
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import com.alrerix.android.diagnostics.TechLog
import java.io.IOException
import org.json.JSONObject

/**
 * Hosts a web meeting page (Google Meet, Zoom) in a WebView and bridges its page script to the listener.
 */
class WebMeetingEngine @Throws(IOException::class) constructor(
    private val activity: Activity,
    private val layout: PageLayout,
    private val listener: MeetingEngine.Listener,
) : MeetingEngine {

    private val web = WebView(activity).apply {
        val stock = settings.userAgentString
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.setSupportMultipleWindows(false)
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.displayZoomControls = false
        // Phone-window layouts keep the page at device width instead of an overview.
        settings.useWideViewPort = !layout.phoneWindow
        settings.loadWithOverviewMode = !layout.phoneWindow
        // Presents a desktop Linux Chrome agent that reuses the stock agent's Chrome major
        // version, falling back to 130 when none is found.
        if (layout.desktopAgent) {
            val chrome = Regex("Chrome/(\\d+)").find(stock)?.groupValues?.get(1) ?: "130"
            settings.userAgentString =
                "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/$chrome.0.0.0 Safari/537.36"
        }
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)
        // False keeps the important priority even while the view is not visible.
        setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
    }

    init {
        web.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Grant only the capture resources the app itself holds permission for.
                val asked = request.resources.toList()
                // If the page asks for audio and video but only RECORD_AUDIO is held, only audio
                // capture is granted.
                val granted = buildList {
                    if (PermissionRequest.RESOURCE_AUDIO_CAPTURE in asked &&
                        MeetingEngines.granted(activity, Manifest.permission.RECORD_AUDIO))
                        add(PermissionRequest.RESOURCE_AUDIO_CAPTURE)
                    if (PermissionRequest.RESOURCE_VIDEO_CAPTURE in asked &&
                        MeetingEngines.granted(activity, Manifest.permission.CAMERA))
                        add(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                }

                // An origin outside the allowed hosts, or a request with nothing grantable, is
                // denied outright.
                if (MeetingLink.hostAllowed(request.origin.host) && granted.isNotEmpty())
                    request.grant(granted.toTypedArray())
                else
                    request.deny()
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean {
                val destination = request.url
                // A null scheme yields null, which is not false, so links without a scheme are
                // blocked along with every non-http(s) scheme.
                if (destination.scheme?.lowercase()?.let { it != "http" && it != "https" } != false)
                    return true
                if (MeetingLink.hostAllowed(destination.host)) return false
                // Other hosts never load here. Only user-initiated taps are reported, as an
                // external-link message.
                if (request.hasGesture()) listener.message(MeetingEngines.externalLink(destination.toString()))
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                // The layout CSS is sent after every finished page, which depends on the injected
                // script having defined __waCommand.
                if (layout.css.length > 0)
                    command(JSONObject().put("c", "css").put("v", layout.css))
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Subresource failures are ignored, and only the main page failing ends the
                // meeting.
                if (!request.isForMainFrame) return
                TechLog.w("meeting", "page did not load code=${error.errorCode}")
                listener.gone()
            }

            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                TechLog.w("meeting", "page process gone crashed=${if (detail.didCrash()) 1 else 0}")
                listener.gone()
                // Returning true reports the renderer loss as handled, so the app process is not
                // killed with it.
                return true
            }
        }

        // These origins scope both the bridge and the start script, so other pages get neither.
        val origins = setOf(
            "https://meet.google.com",
            "https://*.zoom.us",
            "https://*.zoom.com",
            "https://zoom.us",
        )
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER) ||
            !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
        ) {
            // The WebView is released before construction fails, because the caller never receives
            // it.
            web.destroy()
            throw UnsupportedOperationException("page engine without start scripts")
        }
        WebViewCompat.addWebMessageListener(
            web,
            "waBridge",
            origins,
        ) { _, message, _, _, _ -> message.data?.let { listener.message(it) } }
        // Runs before any page script on matching origins.
        WebViewCompat.addDocumentStartJavaScript(web, MeetingEngines.script(activity), origins)
    }

    override val view: View
        get() = web

    override fun open(url: String) {
        web.loadUrl(url)
    }

    /**
     * Returns whether there was history to go back to.
     */
    override fun goBack(): Boolean =
        web.canGoBack().also { if (it) web.goBack() }

    override fun command(json: JSONObject) {
        // The guard makes a command a no-op until the page script defines the hook. The
        // JSONObject's text is inlined as an object literal.
        web.evaluateJavascript("window.__waCommand&&window.__waCommand($json)", null)
    }

    override fun destroy() {
        web.stopLoading()
        // Unloads the meeting page before the WebView is released.
        web.loadUrl("about:blank")
        web.destroy()
    }
}
