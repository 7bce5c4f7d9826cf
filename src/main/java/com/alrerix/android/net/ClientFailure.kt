/*
 * Maps client-side failures onto a fixed vocabulary of codes; the failures come from HTTP
 * statuses, exceptions and stored reason strings. These codes are counted as usage events named
 * flow_stage_code. FLOWS, STAGES and CODES bound every counted name, so variant, all and track
 * agree on the same set, and track drops anything outside it without throwing. reason turns a code
 * into a string resource for the user; codes without their own text fall back to the generic one.
 */
package com.alrerix.android.net

import android.content.Context

import androidx.annotation.StringRes

import com.alrerix.android.R
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.JobLost
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.media.UnusableMedia

import java.io.IOException
import java.io.InterruptedIOException
import java.net.SocketTimeoutException

/**
 * Failures on the client side, told the same way for files, dictation and meetings.
 *
 * Only the code is counted, not a word of text.
 */
object ClientFailure {

    /**
     * Fixed lists; a failure is counted only under a name built from them.
     */
    val FLOWS = listOf("file", "dictation", "meeting")

    val STAGES = listOf("prepare", "upload", "server", "save", "record")

    /**
     * The microphone and capture codes are never produced by either code method and reach a count
     * only by passing through stored. reason shows them with the generic text.
     */
    val CODES = listOf(
        "network", "timeout", "stalled", "too_large", "invalid_file", "auth",
        "credits", "rate_limit", "server", "delivery", "interrupted",
        "no_speech", "no_audio", "other",
        // Failures of the microphone and of the capture itself.
        "mic_permission", "mic_missing", "mic_busy", "mic_lost",
        "capture_refused", "capture_revoked", "voice_connect", "live_not_started",
    )

    /**
     * The flow comes from an uppercase kind, and LINK shares the file flow. An unknown or null
     * kind gives null, which track treats as nothing to count.
     */
    fun flow(kind: String?): String? = when (kind) {
        "MEETING" -> "meeting"
        "FILE", "LINK" -> "file"
        "DICTATION" -> "dictation"
        else -> null
    }

    /** Maps an HTTP status to a failure code. */
    fun code(httpStatus: Int): String = when (httpStatus) {
        // Example: 503 falls into the 500..599 range and gives server, while 404 has no case and
        // gives other. 202 is a success status but still counts as stalled.
        413 -> "too_large"
        401, 403 -> "auth"
        402 -> "credits"
        429 -> "rate_limit"
        415, 422 -> "invalid_file"
        202 -> "stalled"
        in 500..599 -> "server"
        else -> "other"
    }

    /**
     * Maps an error to a failure code; anything unknown counts as other.
     */
    fun code(error: Throwable): String = when (error) {
        is UnusableMedia -> stored(error.reason)
        is SessionManager.SessionExpiredException -> "auth"
        is TranscriptionStillPending -> "stalled"
        is SocketTimeoutException -> "timeout"
        // Typ wie Timeout, nur abgebrochen statt abgelaufen.
        is InterruptedIOException -> "interrupted"
        is InterruptedException -> "interrupted"
        is JobLost -> "other"
        is ApiClient.ApiException -> when {
            // A file the server could not read counts as an invalid file, not by its status.
            FileFailure.code(error) == "unreadable" -> "invalid_file"
            else -> code(error.code)
        }
        is IOException -> "network"
        else -> "other"
    }

    /**
     * Maps a stored failure reason to a failure code.
     */
    fun stored(error: String?): String = when (error) {
        "link_full", "link_too_long", "too_long", "audio_full" -> "too_large"
        "offline" -> "network"
        "no_credits" -> "credits"
        "unreadable" -> "invalid_file"
        "rejected" -> "invalid_file"
        "no_audio" -> "no_audio"
        "provider_failed" -> "server"
        "auth" -> "auth"
        // A follow-up failure, not a reason.
        "link_job_lost" -> "other"
        // A null reason counts as other. In the next branch, an unlisted reason starting with
        // link_ becomes invalid_file, and a reason already in CODES such as mic_busy passes
        // through unchanged. Any other word becomes other.
        null -> "other"
        else -> if (error.startsWith("link_")) "invalid_file" else error.takeIf { it in CODES } ?: "other"
    }

    /** Null, sobald ein Teil nicht in den festen Listen steht. */
    fun variant(flow: String, stage: String, code: String): String? =
        if (flow in FLOWS && stage in STAGES && code in CODES) "${flow}_${stage}_$code" else null

    /**
     * Lists names in flow, stage, code order; 3 flows, 5 stages and 22 codes give 330 names, the
     * same set that variant accepts.
     */
    fun all(): List<String> =
        FLOWS.flatMap { flow -> STAGES.flatMap { stage -> CODES.map { "${flow}_${stage}_$it" } } }

    /**
     * Counts a failure without ever throwing.
     */
    fun track(context: Context, flow: String?, stage: String, code: String) {
        // Example: flow file, stage upload and code network build file_upload_network. A null
        // flow, or a stage such as send that is not in STAGES, returns before anything is counted.
        val id = flow?.let { variant(it, stage, code) } ?: return
        // A failure that gets counted must not become a failure itself. Losing the entry is an acceptable price.
        try {
            UsageCounts.track(context, "client_failure", id)
        } catch (error: Exception) {
            // Only the message is logged, and the caller goes on as if the count had been taken.
            TechLog.w("usage", "failure not counted: ${error.message}")
        }
    }

    /**
     * The text shown to the user for a failure code.
     */
    @StringRes
    fun reason(code: String): Int = when (code) {
        "too_large" -> R.string.client_failure_reason_too_large
        "invalid_file" -> R.string.client_failure_reason_invalid_file
        "network" -> R.string.client_failure_reason_network
        "timeout" -> R.string.client_failure_reason_no_response
        // The call answered, the job still does not exist. Same in front of the user as a server that does not report back.
        "stalled" -> R.string.client_failure_reason_no_response
        "interrupted" -> R.string.client_failure_reason_interrupted
        "auth" -> R.string.client_failure_reason_auth
        "credits" -> R.string.client_failure_reason_credits
        "delivery" -> R.string.client_failure_reason_delivery
        "rate_limit" -> R.string.client_failure_reason_rate_limit
        "server" -> R.string.client_failure_reason_server
        "no_audio" -> R.string.client_failure_reason_no_audio
        else -> R.string.client_failure_reason_other
    }
}
