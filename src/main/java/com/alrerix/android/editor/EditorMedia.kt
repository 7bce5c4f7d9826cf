/*
 * Fetches media URLs that pass an origin check into a per-account cache folder, then serves the
 * cached file to the WebView or copies it out for sharing. fetch checks the origin, derives the
 * cache name and takes a per-path lock. download then either reuses the file together with its
 * .type sidecar, or streams the body into a .part file, records the media type, renames the file
 * into place and trims the cache. response turns any failure into a fixed plain-text reply.
 */
package com.alrerix.android.editor

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceResponse
import androidx.core.content.FileProvider
import com.alrerix.android.local.BodyCodec
import com.alrerix.android.net.ApiClient
import com.alrerix.android.net.AuthStore
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.NotesRepository
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads allowlisted Convex storage media into a private per-account cache
 * and serves it to the WebView as a local WebResourceResponse. The renderer
 * never receives the auth header.
 */
class EditorMedia(
    private val root: File,
    private val token: () -> String?,
    private val client: OkHttpClient = ApiClient.http,
    private val allowed: (Uri) -> Boolean = ::convexStorage,
) {
    /**
     * Thrown only when the origin check fails; response maps it to 403 and every other exception
     * to 502.
     */
    class Rejected(message: String) : IllegalStateException(message)

    /** Returns the cached file for [url] and its media type, downloading it first if needed. */
    fun fetch(url: String): Pair<File, String> {
        val uri = Uri.parse(url)
        if (!allowed(uri)) throw Rejected("media_origin")
        /**
         * The name keeps only the ASCII letters and digits of the URL hash, cut to 64 characters,
         * so it holds no path separator or dot; trim relies on media names having no dot.
         */
        val name = BodyCodec.hash(url).replace(Regex("[^A-Za-z0-9]"), "").take(64)
        // One lock object per cache path, so concurrent requests for the same
        // URL download it only once.
        val lock = locks.computeIfAbsent(File(root, name).path) { Any() }
        /**
         * Locks stay in the map once added; a second caller for the same URL waits here and then
         * finds the file already cached.
         */
        synchronized(lock) { return download(url, name) }
    }

    /** Downloads and writes synchronously, so it must not run on the main thread. */
    private fun download(url: String, name: String): Pair<File, String> {
        val file = File(root, name)
        val type = File(root, "$name.type")
        // A cache hit needs both the media file and its sidecar; a file without its sidecar is
        // downloaded again.
        if (file.isFile && type.isFile) {
            // Touch the file so eviction keeps recently read media.
            file.setLastModified(System.currentTimeMillis())
            return file to type.readText()
        }

        root.mkdirs()
        val request = Request.Builder().url(url)
        token()?.let { request.header("Authorization", "Bearer $it") }
        client.newCall(request.build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("media_http_${response.code}")
            val body = response.body ?: throw IllegalArgumentException("media_empty")
            // A declared length over the cap is rejected early; the streamed
            // byte count is capped as well.
            if (body.contentLength() > MAX_BYTES) throw IllegalStateException("media_too_large")
            // Bytes are staged under .part and renamed only after the size checks pass; trim skips
            // dotted names, so staged files are never counted or evicted.
            val staged = File(root, "$name.part")
            FileOutputStream(staged).use { output ->
                val input = body.byteStream()
                val buffer = ByteArray(65536)
                var copied = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    if (copied > MAX_BYTES) throw IllegalStateException("media_too_large")
                    output.write(buffer, 0, read)
                }
            }
            // A declared length must match the bytes received; unknown
            // lengths are accepted.
            if (staged.length() <= 0L) throw IllegalStateException("media_empty")
            // contentLength is -1 when the length is unknown; with a declared 1000 bytes,
            // receiving only 900 fails here.
            if (body.contentLength() >= 0 && staged.length() != body.contentLength()) {
                throw IllegalStateException("media_incomplete")
            }
            // Keep only the media type; parameters such as charset are dropped.
            val mime =
                body.contentType()?.toString()
                    ?.substringBefore(';')?.trim()?.takeIf(String::isNotBlank)
                    ?: "application/octet-stream"
            // Example: a Content-Type of image/png; charset=binary is stored as image/png.
            type.writeText(mime)
            if (!staged.renameTo(file)) throw IllegalStateException("media_cache")
        }
        // Trim runs only after a download, not on a hit; the new file is the newest and at most 50
        // MiB, so it is normally kept.
        trim()
        return file to type.readText()
    }

    /** A generic safe body avoids echoing a signed origin or an upstream error. */
    fun response(raw: String?): WebResourceResponse =
        try {
            // A null URL throws IllegalArgumentException here and gets a 502, since only Rejected
            // maps to 403.
            requireNotNull(raw) { "media_url" }
            val (file, mime) = fetch(raw)
            WebResourceResponse(
                mime,
                null,
                200,
                "OK",
                mapOf("Cache-Control" to "no-store"),
                FileInputStream(file),
            )
        } catch (error: Exception) {
            // Only the exception message is logged; the reply body is the fixed text
            // media_unavailable whatever failed.
            Log.w("EditorMedia", "Media not served: ${error.message}")
            val status = if (error is Rejected) 403 else 502
            WebResourceResponse(
                "text/plain",
                "UTF-8",
                status,
                if (status == 403) "Forbidden" else "Bad Gateway",
                mapOf("Cache-Control" to "no-store"),
                "media_unavailable".byteInputStream(),
            )
        }

    /**
     * Copies one cached attachment into the cache's export folder and returns
     * a FileProvider content URI for the copy.
     */
    fun export(context: Context, url: String, name: String): Uri {
        // fetch applies the same origin check and cache, so an export may start a download and
        // must run off the main thread.
        val (source, _) = fetch(url)
        val out = File(context.cacheDir, "note-exports/attachments").apply { mkdirs() }
        // Replace characters that are not safe in file names.
        val base =
            name
                .replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
                .trim()
                .ifBlank { "archivo" }
                .take(120)
        // A file with the same sanitized name already in the export folder is overwritten.
        val destination = File(out, base)
        source.inputStream().use { input ->
            destination.outputStream().use { copied -> input.copyTo(copied) }
        }
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.note-exports",
            destination,
        )
    }

    private fun trim() {
        // Serialize eviction across concurrent downloads. Only extensionless
        // files are media; `.type` sidecars and `.part` files are skipped.
        synchronized(locks) {
            var count = 0
            var bytes = 0L
            root.listFiles { file ->
                file.isFile && !file.name.contains('.')
            }.orEmpty()
                .sortedByDescending { it.lastModified() }
                .forEach { file ->
                    bytes += file.length()
                    // Files are walked newest first with running totals. Example: three 90 MiB
                    // files give totals of 90, 180 and 270, so the oldest is deleted. The 501st
                    // newest file and all older ones also go. Because deleted sizes still count
                    // toward the total, every file after the first one over the cap is removed.
                    if (count++ >= MAX_FILES || bytes > MAX_CACHE) {
                        file.delete()
                        File(root, "${file.name}.type").delete()
                    }
                }
        }
    }

    companion object {
        const val MAX_BYTES = 50L * 1024 * 1024
        const val MAX_FILES = 500
        const val MAX_CACHE = 200L * 1024 * 1024

        /**
         * Shared by all instances and keyed by full path, so each account folder has its own
         * locks; trim locks on the map itself.
         */
        private val locks = ConcurrentHashMap<String, Any>()

        private val deployment = Uri.parse(ConvexClient.CONVEX_URL).authority

        /**
         * Example: https on the deployment's authority with a path under /api/storage/ passes;
         * http, any other host or any other path makes fetch throw Rejected.
         */
        fun convexStorage(uri: Uri): Boolean =
            uri.scheme == "https" &&
                uri.authority == deployment &&
                uri.path.orEmpty().startsWith("/api/storage/")

        /**
         * The folder name is the account key stripped to letters and digits and cut to 32
         * characters, or signed-out when there is no account; the token is read on each download,
         * not once here.
         */
        fun forAccount(context: Context): EditorMedia =
            EditorMedia(
                File(
                    context.cacheDir,
                    "editor-media/" +
                        (NotesRepository.account(context)?.key()
                            ?.replace(Regex("[^A-Za-z0-9]"), "")
                            ?.take(32) ?: "signed-out"),
                ),
                { AuthStore.token(context) },
            )
    }
}
