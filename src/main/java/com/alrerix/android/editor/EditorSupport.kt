/*
 * Decides whether the local editor can run by requiring both the web message listener feature and
 * a WebView major version of at least 110, read from the current WebView package's version name;
 * any exception counts as unsupported.
 */
package com.alrerix.android.editor

import android.content.Context
import android.util.Log
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

/** Checks whether the installed WebView can run the local editor. */
object EditorSupport {
    const val MIN_WEBVIEW_MAJOR = 110

    const val WEBVIEW_PACKAGE = "com.google.android.webview"

    /**
     * Example: 110.0.1 gives 110; null, or a name not starting with digits, gives null, which
     * supported treats as 0 and so rejects.
     */
    fun major(versionName: String?): Int? =
        versionName?.substringBefore('.')?.trim()?.toIntOrNull()

    fun supported(versionName: String?, listener: Boolean): Boolean =
        listener && (major(versionName) ?: 0) >= MIN_WEBVIEW_MAJOR

    fun supported(context: Context): Boolean =
        try {
            val current = WebViewCompat.getCurrentWebViewPackage(context)
            supported(
                current?.versionName,
                WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER),
            )
        } catch (error: Exception) {
            Log.e("LocalEditor", "WebView version unknown", error)
            false
        }
}
