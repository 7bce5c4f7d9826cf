/*
 * Recognises API errors meaning a transcription job or its result is gone, and wraps them while
 * keeping the original message and cause. of matches certain 404 keys or an expired 410, and
 * returns null otherwise.
 */
package com.alrerix.android.capture

import com.alrerix.android.net.ApiClient

class JobLost(cause: ApiClient.ApiException) : RuntimeException(cause.message, cause) {
    companion object {
        fun of(e: ApiClient.ApiException): JobLost? {
            val keys = FileFailure.errorKeys(e)
            return when {
                e.code == 404 && keys.any { it in LOST_404_KEYS } -> JobLost(e)
                e.code == 410 && "TRANSCRIBE_RESULT_EXPIRED" in keys -> JobLost(e)
                else -> null
            }
        }

        private val LOST_404_KEYS = setOf(
            "TRANSCRIBE_JOB_NOT_FOUND",
            "TRANSCRIBE_RESULT_NOT_READY",
            "TRANSCRIBE_AUDIO_NOT_FOUND"
        )
    }
}
