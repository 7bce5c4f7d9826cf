/*
 * A feedback request posted from elsewhere in the app (for example "report this AI summary")
 * before the feedback sheet is open. The shell watches [FeedbackRequest.pending] and opens the
 * sheet, which takes the request once and merges its text and kind into the stored draft.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object FeedbackRequest {
    /** One posted request: the suggested detail text and the feedback kind. */
    data class Request(val text: String, val kind: String)

    /** The request waiting for the sheet; snapshot state, so the shell reacts when it is posted. */
    var pending by mutableStateOf<Request?>(null)
        private set

    /** Where the pending request came from (for example "summary"). */
    var from by mutableStateOf("")
        private set

    /** Posts a request from [source]; a later post replaces one not yet taken. */
    fun post(text: String, kind: String, source: String) {
        from = source
        pending = Request(text, kind)
    }

    /**
     * Posts a report about an AI result: [aiReportDraft] quotes the result's [text] and names the
     * item it belongs to ([source] and [id]), leaving room to say what is wrong.
     */
    fun reportAi(text: String, id: String, source: String) {
        post(aiReportDraft(text, "$source · $id"), "report", source)
    }

    /** Returns the pending request and clears it, or null when none is waiting. */
    fun take(): Request? {
        val request = pending
        pending = null
        return request
    }
}
