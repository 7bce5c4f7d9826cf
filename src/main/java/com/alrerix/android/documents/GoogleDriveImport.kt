/*
 * Resolves picked Google Drive ids into local files by calling the Drive v3 REST API with a bearer
 * token and streaming each body into a fresh random-named directory under cacheRoot. fetch drives
 * the flow: it gets metadata for each id, lists folders one level deep, then downloads each
 * importable file. Along the way it turns 403/404 and size rejects into DriveSkipped entries,
 * while every other error propagates. All GET traffic goes through get, which throws
 * DriveHttpException with the status and up to 2000 characters of error body. sweep and clear
 * remove staging directories, and revoke invalidates the token at the OAuth endpoint.
 */
package com.alrerix.android.documents

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * Fetches picked Google Drive files and folders into per-download staging dirs under [cacheRoot].
 */
class GoogleDriveImport(
    private val cacheRoot: File,
    private val http: OkHttpClient = DEFAULT_CLIENT,
    private val apiBase: HttpUrl = "https://www.googleapis.com/drive/v3/".toHttpUrl(),
    /** Revocation endpoint. */
    private val revokeUrl: HttpUrl = "https://oauth2.googleapis.com/revoke".toHttpUrl(),
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** Resolves one picker selection into downloaded groups, skipped files and empty folders. */
    fun fetch(token: String, ids: List<String>): DrivePick {
        val groups = mutableListOf<DriveGroup>()
        val single = mutableListOf<DriveDownload>()
        val skipped = mutableListOf<DriveSkipped>()
        val empty = mutableListOf<String>()
        // Duplicates are dropped and ids not matching ID are ignored without a skip entry, so
        // ["a", "a", "b c"] yields one lookup, for "a".
        for (id in ids.distinct().filter { it.matches(ID) }) {
            val meta = try {
                metadata(token, id)
            } catch (e: DriveHttpException) {
                // 403 and 404 both mean the file cannot be read with this token
                if (e.code != 403 && e.code != 404) throw e
                skipped += DriveSkipped(id, DriveSkip.NO_ACCESS)
                continue
            }
            // Only direct children are listed; nested folders come back from listFolder as
            // SUBFOLDER skips.
            if (meta.folder) {
                // a folder with neither importable nor skipped files is reported by name in `empty`
                val (files, children) = listFolder(token, meta.id)
                skipped += children
                if (files.isEmpty() && children.isEmpty()) empty += meta.name
                // A per-file 403/404 or TooLarge reject lands in the same skipped list instead of
                // aborting the rest of the folder.
                val downloads = files.mapNotNull { downloadOrSkip(token, it, skipped) }
                if (downloads.isNotEmpty()) groups += DriveGroup(meta.name, downloads)
                continue
            }
            // Loose picks get the same type and size checks as folder children; these entries
            // carry the file name, whereas NO_ACCESS above records only the id because no metadata
            // was read.
            skipReason(meta)?.let {
                skipped += DriveSkipped(meta.name, it)
                continue
            }
            downloadOrSkip(token, meta, skipped)?.let { single += it }
        }
        // Loose files form one unnamed group placed first, ahead of the folder groups, which stay
        // in pick order.
        if (single.isNotEmpty()) groups.add(0, DriveGroup(null, single))
        return DrivePick(groups, skipped, empty)
    }

    // a 403/404 or a TooLarge reject marks only this file as skipped instead of failing the whole selection
    private fun downloadOrSkip(token: String, file: DriveFile, skipped: MutableList<DriveSkipped>): DriveDownload? =
        try {
            download(token, file)
        } catch (e: DriveHttpException) {
            if (e.code != 403 && e.code != 404) throw e
            // a Google Doc whose export is too large answers exportSizeLimitExceeded: reported as TOO_LARGE
            val exportTooBig = file.mimeType == GOOGLE_DOC && e.message.orEmpty().contains("exportSizeLimitExceeded")
            skipped += DriveSkipped(file.name, if (exportTooBig) DriveSkip.TOO_LARGE else DriveSkip.NO_ACCESS)
            null
        } catch (e: ConvertException) {
            // Any ConvertException failure other than TooLarge still propagates and ends the whole
            // fetch.
            if (e.failure != ConvertFailure.TooLarge) throw e
            skipped += DriveSkipped(file.name, DriveSkip.TOO_LARGE)
            null
        }

    /** `alt=media` for real files, `/export` to DOCX for Google Docs. */
    fun download(token: String, file: DriveFile): DriveDownload {
        val exporting = file.mimeType == GOOGLE_DOC
        val url =
            apiBase
                .newBuilder()
                .addPathSegment("files")
                .addPathSegment(file.id)
                .apply {
                    if (exporting) {
                        addPathSegment("export")
                        addQueryParameter("mimeType", DOCX)
                    } else {
                        addQueryParameter("alt", "media")
                        addQueryParameter("supportsAllDrives", "true")
                    }
                }.build()
        val outMime = if (exporting) DOCX else file.mimeType
        // the extension is appended only when the name does not already end with the expected one
        val expected = if (!exporting && outMime != DOCX) "pdf" else "docx"
        val currentExt = file.name.substringAfterLast('.', "").lowercase()
        val name = if (currentExt == expected) file.name else "${file.name}.$expected"
        // Each download gets its own UUID directory and UUID file name, so the Drive name never
        // reaches the file path; the readable name travels separately in DriveDownload.
        val dir = File(cacheRoot, UUID.randomUUID().toString()).apply { mkdirs() }
        val out = File(dir, "${UUID.randomUUID()}.$expected")
        get(token, url).use { resp ->
            resp.body!!.byteStream().use { it.copyBounded(out, MAX_FILE_BYTES) }
        }
        return DriveDownload(out, name, outMime)
    }

    fun metadata(token: String, id: String): DriveFile {
        // A direct call with an empty or path-like id fails with IllegalArgumentException before
        // any request is sent.
        require(id.matches(ID)) { "Not a Drive id" }
        val url =
            apiBase
                .newBuilder()
                .addPathSegment("files")
                .addPathSegment(id)
                .addQueryParameter("fields", "id,name,mimeType,size,modifiedTime")
                .addQueryParameter("supportsAllDrives", "true")
                .build()
        return get(token, url).use { parse(JSONObject(it.body!!.string())) }
    }

    /**
     * Folder listing, non-recursive; files past [MAX_FOLDER_FILES] are skipped as OVER_LIMIT.
     */
    fun listFolder(
        token: String,
        id: String,
    ): Pair<List<DriveFile>, List<DriveSkipped>> {
        val files = mutableListOf<DriveFile>()
        val skipped = mutableListOf<DriveSkipped>()
        var pageToken: String? = null
        do {
            val url =
                apiBase
                    .newBuilder()
                    .addPathSegment("files")
                    .addQueryParameter("q", "'${id.replace("'", "\\'")}' in parents and trashed = false")
                    .addQueryParameter("fields", "nextPageToken,files(id,name,mimeType,size,modifiedTime)")
                    .addQueryParameter("supportsAllDrives", "true")
                    .addQueryParameter("includeItemsFromAllDrives", "true")
                    .addQueryParameter("pageSize", "200")
                    .apply { pageToken?.let { addQueryParameter("pageToken", it) } }
                    .build()
            val body = JSONObject(get(token, url).use { it.body!!.string() })
            val items = body.optJSONArray("files")
            for (i in 0 until (items?.length() ?: 0)) {
                val file = parse(items!!.getJSONObject(i))
                // skipReason is checked first, and only accepted files count toward the limit.
                // With 250 supported children, the first 200 are kept and 50 become OVER_LIMIT.
                // Every page is still fetched.
                val reason = skipReason(file) ?: if (files.size >= MAX_FOLDER_FILES) DriveSkip.OVER_LIMIT else null
                if (reason != null) {
                    skipped += DriveSkipped(file.name, reason)
                } else {
                    files += file
                }
            }
            // optString returns an empty string for a missing field, which becomes null and ends
            // the paging loop.
            pageToken = body.optString("nextPageToken").ifBlank { null }
        } while (pageToken != null)
        return files to skipped
    }

    /** Deletes staging dirs older than a day. */
    fun sweep() {
        // Age uses each top-level entry's lastModified against the injectable clock; if listFiles
        // returns null, nothing happens.
        cacheRoot.listFiles()?.filter { now() - it.lastModified() > MAX_AGE_MS }?.forEach { it.deleteRecursively() }
    }

    /** Deletes the whole staging dir. */
    fun clear() {
        // This removes cacheRoot itself; download recreates the path through mkdirs on its next
        // call.
        cacheRoot.deleteRecursively()
    }

    /**
     * Revokes the OAuth token at [revokeUrl]. A 400 (token no longer known) counts as done, so only
     * other failing codes throw.
     */
    @Throws(IOException::class)
    fun revoke(token: String) {
        // The token goes in the form body here, not in an Authorization header.
        val body = FormBody.Builder().add("token", token).build()
        val request = Request.Builder().url(revokeUrl).post(body).build()
        http.newCall(request).execute().use { response ->
            if (!response.isSuccessful && response.code != 400) {
                throw DriveHttpException(response.code, "revoke ${response.code}")
            }
        }
    }

    /**
     * On success the caller owns the open Response and must close it, which every caller here does
     * with use.
     */
    private fun get(
        token: String,
        url: HttpUrl,
    ): Response {
        val resp =
            http
                .newCall(
                    Request
                        .Builder()
                        .url(url)
                        .header("Authorization", "Bearer $token")
                        .build(),
                ).execute()
        // If reading the error body fails, the detail text is empty, and the status code is still
        // thrown.
        if (!resp.isSuccessful) {
            // consume + close the error response, carrying its body for the 403 bucketing above
            throw DriveHttpException(
                resp.code,
                resp.use { "Drive ${it.code} ${runCatching { it.body?.string()?.take(2000) }.getOrNull().orEmpty()}" },
            )
        }
        return resp
    }

    /**
     * A missing name falls back to the id, a missing or non-numeric size becomes -1, and a blank
     * modifiedTime becomes null; only a missing id throws JSONException.
     */
    private fun parse(o: JSONObject) =
        DriveFile(
            id = o.getString("id"),
            name = o.optString("name").ifBlank { o.getString("id") },
            mimeType = o.optString("mimeType"),
            size = o.optString("size").toLongOrNull() ?: -1,
            modifiedTime = o.optString("modifiedTime").ifBlank { null },
        )

    companion object {
        const val DIR = "google-drive"
        const val DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
        const val PDF = "application/pdf"
        const val GOOGLE_DOC = "application/vnd.google-apps.document"
        const val FOLDER = "application/vnd.google-apps.folder"
        // 50 × 1024 × 1024 = 52,428,800 bytes, used both by skipReason and as the copy cap in
        // download.
        const val MAX_FILE_BYTES = 50L * 1024 * 1024

        // FOLDER can be picked, but a folder is never imported itself, only its direct children.
        val PICKABLE = listOf(DOCX, PDF, GOOGLE_DOC, FOLDER)
        const val MAX_FOLDER_FILES = 200
        // 24 × 60 × 60 × 1000 = 86,400,000 ms.
        const val MAX_AGE_MS = 24 * 60 * 60 * 1000L
        // 1 to 200 letters, digits, underscores or hyphens, so a valid id is one path segment with
        // no slash or quote.
        private val ID = Regex("^[A-Za-z0-9_-]{1,200}$")

        /**
         * Why [file] cannot be imported, or null when it can.
         */
        fun skipReason(file: DriveFile): DriveSkip? =
            when {
                // Order matters: folders are caught before the mime check, and the size test only
                // sees supported types, where a size of -1 never exceeds the limit.
                file.folder -> DriveSkip.SUBFOLDER
                file.mimeType !in setOf(DOCX, PDF, GOOGLE_DOC) -> DriveSkip.UNSUPPORTED
                file.size > MAX_FILE_BYTES -> DriveSkip.TOO_LARGE
                else -> null
            }

        // built lazily on first Drive use
        private val DEFAULT_CLIENT: OkHttpClient by lazy {
            // Reads may wait 120 seconds between bytes to allow for slow large downloads, while
            // connects give up after 15.
            OkHttpClient
                .Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build()
        }
    }
}
