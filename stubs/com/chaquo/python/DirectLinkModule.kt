/*
 * Stand-in for the Python module the app loads to read shared links (capture/LinkExtraction:
 * info and download), written from its caller, capture/LinkAudio. It reads only direct links to an
 * audio or video file over http(s), with the JDK's HTTP client:
 * - info(url) -> {"title": the file's name, "duration": its length in whole seconds (read from a
 *   WAV header; 0 when the format does not say), "size": its bytes}
 * - download(url, directory, listener) -> the file saved in directory, listener.progress(done,
 *   total) called as it comes (false stops it: {"error":"cancelled"}), then {"path","title"}.
 * Any other link, which needs a site extractor, gets {"error":"unavailable"}; a link that answers
 * with something other than audio or video gets "not_media", one refused gets "private", and one
 * that cannot be reached gets "offline": the reasons LinkAudio's callers already show.
 */
package com.chaquo.python

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject

internal object DirectLinkModule {
    const val NAME = "wa_youtube"

    /** File endings of audio and video files a direct link may name. */
    private val MEDIA = setOf(
        "wav", "mp3", "m4a", "m4b", "aac", "ogg", "oga", "opus", "flac", "webm", "mp4", "m4v", "mov", "mkv", "3gp", "amr",
    )

    fun call(name: String, args: List<Any?>): String = try {
        when (name) {
            "info" -> info(args[0] as String)
            "download" -> download(args[0] as String, File(args[1] as String), args[2])
            else -> failure("unavailable", "$NAME.$name is not a function")
        }.toString()
    } catch (error: Refused) {
        failure(error.reason, error.message.orEmpty()).toString()
    } catch (error: IOException) {
        failure("offline", error.toString()).toString()
    }

    private class Refused(val reason: String, detail: String) : Exception(detail)

    private fun failure(reason: String, detail: String) = JSONObject().put("error", reason).put("detail", detail)

    private fun info(url: String): JSONObject = open(url).let { connection ->
        try {
            // The first bytes carry a WAV file's header, which tells its length.
            val head = connection.inputStream.use { it.readNBytes(64 * 1024) }
            JSONObject().put("title", title(url, connection)).put("duration", seconds(head, connection.contentLengthLong))
                .put("size", connection.contentLengthLong)
        } finally {
            connection.disconnect()
        }
    }

    private fun download(url: String, directory: File, listener: Any?): JSONObject {
        val progress = listener?.javaClass?.interfaces?.firstNotNullOfOrNull { face ->
            runCatching { face.getMethod("progress", Long::class.javaPrimitiveType, Long::class.javaPrimitiveType) }.getOrNull()
        }
        val connection = open(url)
        try {
            val title = title(url, connection)
            val total = connection.contentLengthLong.coerceAtLeast(0)
            directory.mkdirs()
            val file = File(directory, title.replace(Regex("[^\\w.-]"), "_").ifBlank { "link-audio" })
            var done = 0L
            val kept = connection.inputStream.use { input ->
                file.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        done += read
                        if (progress?.invoke(listener, done, total) == false) return@use false
                    }
                    true
                }
            }
            if (!kept) {
                file.delete()
                return failure("cancelled", "stopped at $done of $total bytes")
            }
            progress?.invoke(listener, done, maxOf(total, done))
            return JSONObject().put("path", file.absolutePath).put("title", title)
        } finally {
            connection.disconnect()
        }
    }

    /** An answered connection to a direct media link, or [Refused] with the reason to show. */
    private fun open(url: String): HttpURLConnection {
        val uri = runCatching { URI(url.trim()) }.getOrNull()
        if (uri == null || uri.scheme?.lowercase() !in setOf("http", "https") || uri.host == null) throw Refused("not_media", "not an http(s) link")
        val ending = uri.path.orEmpty().substringAfterLast('/').substringAfterLast('.', "").lowercase()
        if (ending !in MEDIA) throw Refused("unavailable", "only direct links to an audio or video file are read here")
        val connection = uri.toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        val status = connection.responseCode
        val type = connection.contentType.orEmpty().lowercase()
        when {
            status == 401 || status == 403 -> throw Refused("private", "HTTP $status")
            status !in 200..299 -> throw Refused("not_media", "HTTP $status")
            !(type.startsWith("audio/") || type.startsWith("video/") || type.startsWith("application/octet-stream") || type.isEmpty()) ->
                throw Refused("not_media", "the link answers $type")
        }
        return connection
    }

    /** The file's name: the one the server gives, else the link's last path segment. */
    private fun title(url: String, connection: HttpURLConnection): String =
        connection.getHeaderField("Content-Disposition")?.let { Regex("filename=\"?([^\";]+)").find(it)?.groupValues?.get(1) }
            ?: URLDecoder.decode(URI(url.trim()).path.substringAfterLast('/'), "UTF-8")

    /** Whole seconds of a WAV file from its header (the data size, else the length); 0 for other formats. */
    private fun seconds(head: ByteArray, length: Long): Long {
        if (head.size < 12 || String(head, 0, 4) != "RIFF" || String(head, 8, 4) != "WAVE") return 0
        val buffer = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN)
        var at = 12
        var bytesPerSecond = 0
        while (at + 8 <= head.size) {
            val size = buffer.getInt(at + 4)
            when (String(head, at, 4)) {
                "fmt " -> if (at + 16 <= head.size) bytesPerSecond = buffer.getInt(at + 16)
                "data" -> {
                    val data = if (size > 0) size.toLong() else length - at - 8
                    return if (bytesPerSecond > 0) Math.round(data.toDouble() / bytesPerSecond) else 0
                }
            }
            if (size < 0) return 0
            at += 8 + size + (size and 1)
        }
        return 0
    }
}
