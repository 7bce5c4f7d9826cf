/*
 * Streams the release over HTTP into a partial file while hashing it. Cut connections are retried
 * with a Range request from the kept length. The file is renamed onto the target only after its
 * SHA-256 matches. A helper coroutine ties cancellation to the open call, a byte ceiling stops
 * oversized bodies, and progress moves in steps of five percent. Rejections delete the partial
 * file, and no ending leaves an empty one behind.
 */
package com.alrerix.android.system

import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.net.ApiClient
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import okhttp3.Request

/**
 * Downloads the release into a partial file next to [target]. A download cut half-way resumes by
 * asking the server for the rest instead of the whole file. A server that answers a range request
 * with the whole file overwrites the partial file, and one whose range does not continue the kept
 * part drops it and fails. A resumed file that does not match its hash is dropped and fetched once
 * more from the start. The file must match the published hash even when it was made of several
 * attempts.
 */
internal suspend fun CoroutineScope.fetchApk(
    target: File,
    release: ApkRelease,
    retryDelayMs: Long,
    onProgress: (Float?) -> Unit,
): File {
    // The partial file is kept after a cut, so each pass of the loop resumes from its current
    // length.
    val partial = ApkInstaller.partialOf(target, release)
    try {
        var lastPercent = -1
        // Never more than 256 MiB, whatever the release states.
        val ceiling = (release.sizeBytes ?: 268_435_456L).coerceAtMost(268_435_456L)
        // attempts limits resumes after a cut that had written bytes; fresh allows one full
        // restart after a resumed file fails its hash.
        var attempts = 3
        var fresh = true
        while (true) {
            // A length of zero, on the first pass or after a delete, sends no Range header and
            // asks for the whole file.
            val offset = partial.length()
            var sentThisTry = 0L
            val resuming: Boolean
            val request = Request.Builder().url(release.url)
                .header("Accept-Encoding", "identity")
                .apply { if (offset > 0) header("Range", "bytes=$offset-") }
                .build()
            val call = ApiClient.http.newCall(request)
            // Cancelling the coroutine cancels the open call too, not only the gaps between reads.
            val aborter = launch(start = CoroutineStart.UNDISPATCHED) {
                try {
                    awaitCancellation()
                } finally {
                    call.cancel()
                }
            }
            try {
                try {
                    call.execute().use { answer ->
                        if (answer.request.url.host != request.url.host ||
                            answer.request.url.scheme != request.url.scheme
                        ) {
                            // An answer whose final request, after redirects, changed host or
                            // scheme is refused before any byte is written.
                            throw ApkInstaller.Rejected(tr(
                                "La descarga se desvió a otro sitio y se detuvo. Vuelve a intentarlo.",
                                "The download was sent to another site and stopped. Try again.",
                            ))
                        }
                        // Example: with 1000 bytes kept, a 206 with Content-Range starting "bytes
                        // 1000-" appends, a 206 starting elsewhere is not resuming, and a 416
                        // treats the kept file as complete.
                        resuming = offset > 0 &&
                            (answer.code == 206 && (answer.header("Content-Range") ?: "").startsWith("bytes $offset-") || answer.code == 416)
                        if (resuming && answer.code != 206) return@use // 416: nothing more to fetch, the kept file goes to the hash check
                        if (answer.code == 206 && !resuming) partial.delete() // the range does not continue the kept part: drop it
                        // A 200 to a Range request passes but is not resuming, so the file is
                        // rewritten from byte zero.
                        if (!answer.isSuccessful || (answer.code == 206 && !resuming)) {
                            throw IllegalStateException("HTTP ${answer.code}")
                        }
                        val body = answer.body ?: throw IllegalStateException("empty answer")
                        val base = if (resuming) offset else 0L
                        // For a 500-byte body after 1000 kept bytes, whole is 1500; with no usable
                        // length it falls back to the release size, which may be null.
                        val whole = body.contentLength().takeIf { it > 0 }?.plus(base) ?: release.sizeBytes
                        body.byteStream().use { input ->
                            FileOutputStream(partial, resuming).use { out ->
                                ApkInstaller.sha256(input, out) { onFile ->
                                    coroutineContext.ensureActive()
                                    // onFile counts only this answer's bytes, so the kept offset
                                    // is added before the ceiling check.
                                    val total = base + onFile
                                    if (total > ceiling) {
                                        throw ApkInstaller.Rejected(tr(
                                            "El archivo descargado es más grande que la versión publicada y se detuvo. Vuelve a intentarlo.",
                                            "The downloaded file is larger than the published version and was stopped. Try again.",
                                        ))
                                    }
                                    sentThisTry = onFile
                                    // Without a known length the progress is reported as null.
                                    val percent = if (whole != null) ((total * 20 / whole).toInt() * 5).coerceAtMost(100) else -1
                                    if (percent != lastPercent) {
                                        lastPercent = percent
                                        onProgress(if (whole != null) percent / 100f else null)
                                    }
                                }
                            }
                        }
                    }
                } catch (cause: IOException) {
                    // A cut after some bytes keeps the part already downloaded and asks for the rest;
                    // a cancellation is never retried.
                    coroutineContext.ensureActive()
                    // A cut before any byte of this try, or after three resumes, is rethrown, and
                    // the earlier bytes stay in the partial file.
                    if (sentThisTry == 0L || attempts == 0) throw cause
                    attempts -= 1
                    TechLog.w("update", "apk download cut at ${partial.length()} bytes, asking for the rest: ${cause.message}")
                    delay(retryDelayMs)
                    continue
                }
            } finally {
                // Ending the helper cancels the call on every path out of the attempt, so no
                // helper outlives it.
                aborter.cancel()
            }
            if (!ApkInstaller.matches(partial, release.sha256)) {
                // A resumed file that fails the hash is dropped and fetched once more from the
                // start; any other mismatch is rejected.
                partial.delete()
                // A whole-file answer is never resuming, so only a resumed download gets the
                // single restart that fresh allows.
                if (!resuming || !fresh) {
                    throw ApkInstaller.Rejected(tr(
                        "El archivo descargado no coincide con la versión publicada. Vuelve a intentarlo.",
                        "The downloaded file does not match the published version. Try again.",
                    ))
                }
                fresh = false
                TechLog.w("update", "resumed apk does not match its hash, downloading again from the start")
                continue
            }
            // A failed rename leaves the partial file in place; only an empty one is removed in
            // finally.
            if (!partial.renameTo(target)) error("rename failed")
            return target
        }
    } catch (e: ApkInstaller.Rejected) {
        // A rejection drops even a non-empty partial file, so no later pass resumes from its
        // bytes.
        partial.delete()
        throw e
    } finally {
        // Whatever ended the download, an empty partial file is not kept.
        if (partial.length() == 0L) partial.delete()
    }
}
