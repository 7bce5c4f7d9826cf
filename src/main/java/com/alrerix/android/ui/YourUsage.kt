/*
 * Loads the signed-in user's usage totals from a backend query and derives their combined audio
 * time and an emptiness flag. load runs the query on the IO dispatcher with a minute-bucketed
 * timestamp, then hands the returned JSON object to parse.
 */
package com.alrerix.android.ui

import android.content.Context

import com.alrerix.android.net.ConvexClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * The signed-in user's own usage totals, as returned by the usage:yourUsage query.
 */
data class YourUsage(
    val dictatedWords: Long,
    val transcribedSeconds: Long,
    val meetingSeconds: Long,
    val savedSeconds: Long,
    val partial: Boolean,
) {
    val audioSeconds get() = transcribedSeconds + meetingSeconds
    /**
     * Only words and audio time count here, so savedSeconds and partial never affect whether the
     * usage is empty.
     */
    val empty get() = dictatedWords == 0L && audioSeconds == 0L

    companion object {
        // Typing speed baseline, in words per minute.
        const val TYPING_WORDS_PER_MINUTE = 40

        // Manual transcription time as a multiple of the audio length.
        const val MANUAL_TRANSCRIPTION_FACTOR = 4

        suspend fun load(context: Context, now: Long = System.currentTimeMillis()): YourUsage =
            withContext(Dispatchers.IO) {
                // Round down to the minute so the query arguments stay the same within a minute.
                val bucketed = now / 60_000 * 60_000
                val json = ConvexClient.queryObject(
                    context,
                    "usage:yourUsage",
                    JSONObject().put("now", bucketed),
                )
                parse(json)
            }

        /**
         * optLong and optBoolean turn missing keys into 0 and false, so a response lacking fields
         * gives zero totals instead of throwing.
         */
        fun parse(json: JSONObject) = YourUsage(
            dictatedWords = json.optLong("dictatedWords"),
            transcribedSeconds = json.optLong("transcribedSeconds"),
            meetingSeconds = json.optLong("meetingSeconds"),
            savedSeconds = json.optLong("savedSeconds"),
            partial = json.optBoolean("partial"),
        )
    }
}
