/*
 * Picks an API locale code from the device language and adds it, with a client identifier, to
 * outgoing OkHttp requests bound for one API host. On each request, intercept asks code() for the
 * current value and passes it to localize, which returns a modified copy of the request. WebSocket
 * upgrade requests also get both values as query parameters.
 */
package com.alrerix.android.net

import com.alrerix.android.BuildConfig
import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

/**
 * Attaches the locale and client headers to every request that goes to the
 * API host:
 *
 * - `X-Alrerix-Locale` - one of the offered codes
 *   (en, es, it, ru, uk, de, pt-BR, fr, zh-Hans, id, tr, ko)
 * - `X-Alrerix-Client` - `android/android/{app-version}`
 *
 * Requests to any other host pass through unchanged.
 */
object ApiLocale : Interceptor {

    const val HEADER = "X-Alrerix-Locale"
    const val CLIENT_HEADER = "X-Alrerix-Client"

    /**
     * A version name ending in -debug is sent without that suffix, so debug and release builds of
     * the same version report the same client string.
     */
    val CLIENT = "android/android/${BuildConfig.VERSION_NAME.removeSuffix("-debug")}"

    internal var API_HOST = "https://api.quillnote.example".toHttpUrl().host

    // Exact locale codes the API accepts, region-qualified ones included.
    private val OFFERED = setOf(
        "es", "en", "it", "ru", "uk", "pt-BR", "de", "fr",
        "id", "tr", "ko", "zh-Hans",
    )

    /**
     * Device language collapsed to a code the API accepts: `zh` -> `zh-Hans`,
     * `pt` -> `pt-BR`, `in` -> `id`, and anything not offered falls back to
     * English.
     */
    fun code(locale: Locale = Locale.getDefault()): String {
        // Only the language part is read, so the region is ignored: pt-PT and pt-BR both become
        // pt-BR. A language that is not offered, such as ja, passes through here and then falls
        // back to en on the next line.
        val language = when (val raw = locale.language) {
            "zh" -> "zh-Hans"
            "pt" -> "pt-BR"
            "in" -> "id"
            else -> raw
        }
        return if (language != null && language in OFFERED) language else "en"
    }

    /**
     * code() runs on every request, so a change to the default locale applies from the next
     * request onward.
     */
    override fun intercept(chain: Interceptor.Chain): Response =
        chain.proceed(localize(chain.request(), code()))

    /**
     * apiHost and client default to this object's values. Passing other values changes only which
     * host matches and which client string is sent.
     */
    internal fun localize(
        request: Request,
        code: String,
        apiHost: String = API_HOST,
        client: String = CLIENT,
    ): Request {
        // The host must match exactly, and scheme and port are not compared. Subdomains and all
        // other hosts get the original request back untouched.
        if (request.url.host != apiHost) return request
        // header() replaces any existing value with the same name, so caller-set headers are
        // overwritten. Query parameters, by contrast, are kept.
        val builder = request.newBuilder()
            .header(HEADER, code)
            .header(CLIENT_HEADER, client)
        // WebSocket upgrades also carry the values as query params.
        // Never overwrite params a caller set explicitly.
        if (request.header("Upgrade").equals("websocket", ignoreCase = true)) {
            val urlBuilder = request.url.newBuilder()
            // Each parameter is added only when absent, so a caller's explicit locale or client in
            // the URL wins over the computed one.
            if (request.url.queryParameter("locale") == null) {
                urlBuilder.addQueryParameter("locale", code)
            }
            if (request.url.queryParameter("client") == null) {
                urlBuilder.addQueryParameter("client", client)
            }
            // The URL is replaced only for upgrade requests. Ordinary requests keep their original
            // URL and change only their headers.
            builder.url(urlBuilder.build())
        }
        return builder.build()
    }
}
