/*
 * Turns capture failures into short reason codes and maps those codes to string resources. code
 * sorts an exception by kind: media, lost-job, API and network errors. messageRes then turns that
 * code into a message, and a null code gets no message. errorKeys reads the API error body, and
 * JobLost uses it as well.
 */
package com.alrerix.android.capture

import com.alrerix.android.R
import com.alrerix.android.media.UnusableMedia
import com.alrerix.android.net.ApiClient
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.json.JSONObject

object FileFailure {
    const val TOO_LONG = "too_long"
    const val NO_AUDIO = "no_audio"
    const val UNREADABLE = "unreadable"
    const val OFFLINE = "offline"
    const val JOB_LOST = "job_lost"
    const val REJECTED = "rejected"
    const val AUDIO_FULL = "audio_full"

    /**
     * Only these codes count as final; OFFLINE, JOB_LOST, REJECTED and AUDIO_FULL are left out.
     */
    val FINAL = setOf(TOO_LONG, NO_AUDIO, UNREADABLE)
    private val TOO_LONG_KEYS = setOf("AUDIO_OVER_5_GB", "AUDIO_OVER_10_HOURS")
    private val AUDIO_FULL_KEY = "AUDIO_QUOTA_REACHED"
    private val UNREADABLE_KEYS = setOf("TRANSCRIBE_DURATION_UNAVAILABLE")
    private val REJECTED_CODES = setOf(400, 404, 410, 413, 422)

    // Collects the non-blank error.message_key and error.code from the response body.
    internal fun errorKeys(e: ApiClient.ApiException): Set<String> {
        // A body that is not JSON, or has no error object, gives null here, so the result is an
        // empty set rather than a thrown error.
        val error = runCatching { JSONObject(e.body.trim()).optJSONObject("error") }.getOrNull()
        val key = error?.optString("message_key")?.takeIf(String::isNotBlank)
        val code = error?.optString("code")?.takeIf(String::isNotBlank)
        return setOfNotNull(key, code)
    }

    fun code(e: Throwable): String? = when (e) {
        is UnusableMedia -> e.reason
        is JobLost -> JOB_LOST
        is ApiClient.ApiException -> {
            val keys = errorKeys(e)
            // Body keys are checked before status codes, and in this order. A 413 whose body
            // carries AUDIO_QUOTA_REACHED becomes AUDIO_FULL, not REJECTED, and a 415 with no
            // known key becomes UNREADABLE.
            when {
                keys.any { it in TOO_LONG_KEYS } -> TOO_LONG
                keys.contains(AUDIO_FULL_KEY) -> AUDIO_FULL
                keys.any { it in UNREADABLE_KEYS } || e.code == 415 -> UNREADABLE
                e.code in REJECTED_CODES -> REJECTED
                else -> null
            }
        }
        is SocketException, is UnknownHostException, is SocketTimeoutException -> OFFLINE
        else -> null
    }

    fun messageRes(code: String?): Int? = when (code) {
        TOO_LONG -> R.string.cui_file_too_long
        NO_AUDIO -> R.string.cui_file_no_audio
        UNREADABLE -> R.string.cui_file_unreadable
        OFFLINE -> R.string.cui_file_offline
        JOB_LOST -> R.string.cui_file_job_lost
        REJECTED -> R.string.cui_file_rejected
        AUDIO_FULL -> R.string.cui_file_audio_full
        else -> null
    }

    fun retrying(error: String?) = error == "processing" || error == OFFLINE
}
