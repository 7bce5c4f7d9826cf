/*
 * Handles links as capture sources: it checks and names them, queues them as capture sessions and
 * maps link failures to messages. create stores the URL text as a single text/uri-list chunk
 * through CaptureEngine.import, with a title carrying a link: prefix. origin, name and isRawTitle
 * read that prefix back. title later reads a stored title file for the link chunk.
 */
package com.alrerix.android.capture

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.local.CaptureOperation
import com.alrerix.android.ui.Distribution
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URI
import java.util.Locale
import org.json.JSONObject

// Paste or share bridge into the capture queue. It stores the link as a typed URI chunk so the
// existing uploader can handle it without link-specific transfer state.
object LinkSource {
    const val CONTENT_TYPE = "text/uri-list"
    const val CUT = "link_cut"

    // Server error keys mapped to link failure reasons.
    val SERVER_REASONS = mapOf(
        "LINK_VIDEO_PRIVATE" to "private",
        "LINK_VIDEO_AGE_RESTRICTED" to "age",
        "LINK_VIDEO_NOT_FOUND" to "gone",
        "LINK_VIDEO_LIVE" to "live",
        "LINK_VIDEO_TOO_LONG" to "too_long",
        "TRANSCRIBE_FILE_TOO_LARGE" to "too_long",
        "AUDIO_QUOTA_REACHED" to "full",
    )

    class Unavailable(val reason: String) : RuntimeException("link_$reason")

    /**
     * Unknown reasons fall through to the not-media message. For blocked, disabled and that
     * fallback, a different string is picked when play is true, which defaults to
     * Distribution.play.
     */
    fun messageRes(reason: String, play: Boolean = Distribution.play) = when (reason) {
        "age" -> R.string.cui_link_server_age
        "gone" -> R.string.cui_link_server_gone
        "private" -> R.string.cui_link_server_private
        "live" -> R.string.cui_link_server_live
        "too_long" -> R.string.cui_link_server_too_long
        "blocked" -> if (play) R.string.cui_link_server_blocked else R.string.cui_link_blocked
        "cut" -> R.string.cui_link_server_cut
        "disabled" -> if (play) R.string.cui_link_server_off else R.string.cui_link_disabled
        "full" -> R.string.cui_link_server_full
        "job_lost" -> R.string.cui_link_job_lost
        else -> if (play) R.string.cui_link_server_not_media else R.string.cui_link_not_media
    }

    /**
     * Matches the whole error string including the link_ prefix, the same form that Unavailable
     * uses as its message.
     */
    fun uploadHelps(error: String?) = error in setOf(
        "link_disabled",
        "link_blocked",
        "link_not_media",
        "link_cut",
        "link_private",
        "link_age",
        "link_gone",
        "link_live",
        "link_too_long",
    )

    data class Origin(val host: String, val youtube: Boolean)

    fun origin(raw: String?): Origin? {
        val cleaned = raw?.trim()?.removePrefix("link:")?.trim() ?: return null
        if (!cleaned.startsWith("https://") && !cleaned.startsWith("http://")) return null
        // A URL that fails to parse or has no host returns null instead of throwing.
        val host = runCatching { URI(cleaned).host }.getOrNull()
            ?.lowercase(Locale.ROOT)
            ?.removePrefix("www.")
            ?.removePrefix("m.")
            ?.takeIf(String::isNotBlank)
            ?: return null
        return Origin(host, host == "youtu.be" || host == "youtube.com" || host.endsWith(".youtube.com"))
    }

    fun isRawTitle(title: String?) = title?.startsWith("link:") == true

    fun name(context: Context, raw: String?) = origin(raw)?.let { origin ->
        if (origin.youtube) context.getString(R.string.cui_link_youtube)
        else context.getString(R.string.cui_link_host, origin.host)
    }

    // Accepts one trimmed http(s) link; anything else is rejected.
    fun normalize(url: String): String {
        val cleaned = url.trim()
        require(cleaned.startsWith("https://") || cleaned.startsWith("http://")) { "invalid_link" }
        return cleaned
    }

    fun create(
        store: CaptureStore,
        owner: String,
        url: String,
        destination: CaptureDestination = CaptureDestination(),
    ): CaptureSession {
        val cleaned = normalize(url)
        return CaptureEngine(store).import(
            owner, CaptureKind.LINK, "link.url", CONTENT_TYPE,
            { ByteArrayInputStream(cleaned.toByteArray()) }, destination, "link:$cleaned",
        ).first
    }

    fun isLink(chunk: CaptureChunk) = chunk.contentType == CONTENT_TYPE
    /**
     * Only operations whose command is link count. The captureId comes from the JSON receipt, and
     * a malformed receipt or a blank id gives null.
     */
    fun captureOf(operation: CaptureOperation) = operation.receipt?.takeIf {
        operation.command == "link"
    }?.let { receipt ->
        runCatching { JSONObject(receipt).optString("captureId") }.getOrNull()
            ?.takeIf(String::isNotBlank)
    }

    fun title(store: CaptureStore, session: CaptureSession): String? {
        val link = session.chunks.firstOrNull(::isLink) ?: return null
        // The title is kept in a properties file named after the session's first link chunk,
        // inside the session directory. A missing file or a blank title gives null.
        val file = File(store.directory(session.id), "${link.id}.title")
        if (!file.exists()) return null
        return DurableFiles.read(file).getProperty("title")?.takeIf(String::isNotBlank)
    }
}
