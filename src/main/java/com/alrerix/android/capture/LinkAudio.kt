/*
 * Keeps one observable Step for a single pasted link and drives it through reading, downloading
 * and the outcome. read runs LinkExtraction.info on the one-thread extraction dispatcher, parses
 * its JSON reply and sets Reading, then Ready or Failed. download starts from a Ready step, or
 * from a Failed step that has its downloading flag set. It passes a Progress object that copies
 * byte counts into the step and polls the shared cancelled flag. finish then hands the staged file
 * to the caller's keep on the IO dispatcher and publishes the result on Main. read and clear
 * cancel the job held from the last launch before moving on.
 */
package com.alrerix.android.capture

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.alrerix.android.diagnostics.TechLog
import java.io.File
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Reads a pasted audio or video link and, on demand, downloads its audio.
 */
object LinkAudio {
    /**
     * Every state carries the URL it belongs to, so late results can be matched against the
     * current link and dropped when it has changed.
     */
    sealed interface Step {
        val url: String

        data class Reading(override val url: String) : Step

        data class Ready(
            override val url: String,
            val title: String,
            val durationMs: Long,
        ) : Step

        data class Downloading(
            override val url: String,
            val title: String,
            val durationMs: Long,
            val done: Long,
            val total: Long,
        ) : Step

        /**
         * downloading is true when the failure came after a successful read; title and duration
         * are kept so that download can rebuild a Ready step and retry.
         */
        data class Failed(
            override val url: String,
            val reason: String,
            val downloading: Boolean,
            val title: String = "",
            val durationMs: Long = 0,
        ) : Step
    }

    /**
     * Compose state, so UI that reads it recomposes on every change; only this object assigns it.
     */
    var step: Step? by mutableStateOf(null)
        private set

    /**
     * Job from the latest read or download launch.
     */
    private var job: Job? = null

    /** Set by [cancel]; the progress listener hands it on to the transfer. */
    @Volatile private var cancelled = false

    /** One thread for all extraction calls. */
    private val extraction = Executors
        .newSingleThreadExecutor { runnable -> Thread(runnable, "link-audio") }
        .asCoroutineDispatcher()

    /**
     * With a SupervisorJob, one failed or cancelled launch does not cancel the scope, so later
     * reads can still start.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Reports transfer progress and answers whether to continue. */
    interface Progress {
        /** True to keep going. */
        fun progress(
            done: Long,
            total: Long,
        ): Boolean
    }

    /** Hosts whose links [videoLink] accepts. */
    private val VIDEO_HOSTS = setOf("youtube.com", "youtu.be", "music.youtube.com", "vimeo.com")

    /** The `Content-Type` for a file, by its extension. */
    fun contentType(file: File) = when (file.extension.lowercase()) {
        "m4a", "m4b" -> "audio/mp4"
        "mp3" -> "audio/mpeg"
        "opus", "ogg" -> "audio/ogg"
        "webm" -> "audio/webm"
        "mp4" -> "audio/mp4"
        else -> "application/octet-stream"
    }

    /** The link when [text] holds exactly one link and it is on a video host, else null. */
    fun videoLink(text: String): String? {
        val link = Regex("https?://\\S+")
            .findAll(text)
            .map { it.value.trimEnd('.', ',', ')') }
            .singleOrNull()
            ?: return null
        // URI throws on malformed input, which becomes null here; a null host is not in
        // VIDEO_HOSTS, so the link is rejected. "m.youtube.com" becomes "youtube.com" once the
        // prefix is removed.
        val host = runCatching { URI(link).host }.getOrNull()
            ?.lowercase()?.removePrefix("www.")?.removePrefix("m.")
        return link.takeIf { host in VIDEO_HOSTS }
    }

    fun looksLikeLink(url: String) = Regex(
        "^https?://[^\\s/]+\\.[^\\s]+$",
        RegexOption.IGNORE_CASE,
    ).matches(url.trim())

    /** Read a link, unless a result for the same URL that is not a failure is already on hand. */
    fun read(
        context: Context,
        url: String,
    ) {
        val url = url.trim()
        // A Failed step for the same URL does not return here, so pasting the link again retries
        // the read.
        if (step?.url == url && step !is Step.Failed) return
        job?.cancel()
        if (!looksLikeLink(url)) {
            // Text that is not a link clears any earlier step rather than leaving it on screen.
            step = null
            return
        }
        step = Step.Reading(url)
        job =
            scope.launch {
                val info =
                    try {
                        withContext(extraction) { JSONObject(LinkExtraction.info(context, url)) }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        TechLog.e("link-audio", "Link not read", error)
                        JSONObject().put("error", "failed")
                    } catch (error: LinkageError) {
                        TechLog.e("link-audio", "Python unavailable", error)
                        JSONObject().put("error", "failed")
                    }
                failed(info)
                // If clear or a newer read changed the step meanwhile, this result belongs to a
                // stale link and is dropped.
                if (step?.url != url) return@launch
                val reason = info.optString("error").takeIf(String::isNotBlank)
                step =
                    if (reason != null) {
                        Step.Failed(url, reason, downloading = false)
                    } else {
                        // The duration is multiplied from seconds into milliseconds: 90 becomes
                        // 90000. A missing duration gives 0.
                        Step.Ready(url, info.optString("title"), info.optLong("duration") * 1000)
                    }
            }
    }

    /** Logs the failure reported in [info]; a cancellation is not a failure. */
    private fun failed(info: JSONObject) {
        val reason = info.optString("error")
        // A blank reason means success, and a cancellation is expected, so neither is logged.
        if (reason.isBlank() || reason == "cancelled") return
        TechLog.w("link-audio", "Link failed ($reason): ${info.optString("detail")}")
    }

    /** Puts [next] as the step without reading. */
    internal fun show(next: Step?) {
        step = next
    }

    /** Cancels any work and forgets the link. */
    fun clear() {
        job?.cancel()
        // Also setting the flag makes a running transfer stop at its next progress report.
        cancelled = true
        step = null
    }

    /** Asks the transfer to stop at its next progress report; the link stays read. */
    fun cancel() {
        cancelled = true
    }

    /**
     * Transfers the audio into [directory] and hands the file to [keep]; [done]
     * gets what [keep] returned.
     */
    fun download(
        context: Context,
        directory: File,
        keep: (File, String) -> String,
        done: (String) -> Unit,
    ) {
        // Any other step, for example Reading or Downloading, makes this call do nothing.
        val ready = (step as? Step.Ready)
            ?: (step as? Step.Failed)?.takeIf { it.downloading }
                ?.let { Step.Ready(it.url, it.title, it.durationMs) }
            ?: return
        // Resetting the flag keeps an earlier cancel or clear from stopping this new transfer at
        // once.
        cancelled = false
        // Done and total both stay 0 until the first progress report arrives.
        step = Step.Downloading(ready.url, ready.title, ready.durationMs, 0, 0)
        job =
            scope.launch {
                val meter =
                    object : Progress {
                        // Updates the counts only while the step is still Downloading for this
                        // URL, so a report after clear or a new read leaves that state untouched.
                        override fun progress(
                            done: Long,
                            total: Long,
                        ): Boolean {
                            (step as? Step.Downloading)
                                ?.takeIf { it.url == ready.url }
                                ?.let { step = it.copy(done = done, total = total) }
                            // False asks the transfer to stop.
                            return !cancelled
                        }
                    }
                val info =
                    try {
                        // The result of mkdirs is not checked; a directory that already exists is
                        // fine.
                        directory.mkdirs()
                        withContext(extraction) {
                            JSONObject(
                                LinkExtraction.download(
                                    context,
                                    ready.url,
                                    directory.absolutePath,
                                    meter,
                                ),
                            )
                        }
                    } catch (error: CancellationException) {
                        throw error
                    } catch (error: Exception) {
                        TechLog.e("link-audio", "Link audio not downloaded", error)
                        JSONObject().put("error", "failed")
                    } catch (error: LinkageError) {
                        TechLog.e("link-audio", "Python unavailable", error)
                        JSONObject().put("error", "failed")
                    }
                failed(info)
                finish(ready, info, keep, done)
            }
    }

    /** Keeps the downloaded file and reports it, or puts the failure. */
    internal suspend fun finish(
        ready: Step.Ready,
        info: JSONObject,
        keep: (File, String) -> String,
        done: (String) -> Unit,
    ) {
        // A nonblank error field wins over any path in the reply.
        val reason = info.optString("error").takeIf(String::isNotBlank)
        // A path counts only if it names an existing file with at least one byte; an empty file is
        // treated like no file.
        val staged =
            info.optString("path").takeIf(String::isNotBlank)?.let(::File)
                ?.takeIf { it.isFile && it.length() > 0 }
        // A failure here keeps the reading, so [download] can retry from it.
        val failure = { message: String ->
            Step.Failed(ready.url, message, downloading = true, ready.title, ready.durationMs)
        }
        // `keep` gets the extractor's title, or the read one when that is blank.
        val took =
            if (reason == null && staged != null) {
                try {
                    // keep runs off the main thread because it is given a file to handle.
                    withContext(Dispatchers.IO) {
                        keep(staged, info.optString("title").ifBlank { ready.title })
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (error: Exception) {
                    TechLog.e("link-audio", "Downloaded audio not kept", error)
                    // A null here sends the outcome to the "failed" branch below while keeping the
                    // retry data.
                    null
                }
            } else {
                null
            }
        // The step and the done callback are both set on the main thread.
        withContext(Dispatchers.Main) {
            if (reason == null && staged != null) {
                if (took != null) {
                    // The step is cleared before done runs, so the callback sees no link in
                    // progress.
                    step = null
                    done(took)
                    return@withContext
                }
                step = failure("failed")
                return@withContext
            }
            step =
                if (reason == "cancelled") {
                    // A cancellation goes back to the read link.
                    Step.Ready(ready.url, ready.title, ready.durationMs)
                } else {
                    // Without a reason but also without a usable file, the generic "failed" reason
                    // is used.
                    failure(reason ?: "failed")
                }
        }
    }
}
