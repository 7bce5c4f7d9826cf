/*
 * Turns exceptions into status strings and parses those strings back. `failure` writes
 * "connection_lost: detail" for IO errors. It writes a credit code, optionally followed by detail,
 * for API errors that carry a listed code or HTTP 402, and the raw message for anything else.
 * `code`, `credits` and `sentence` read the resulting strings. They pull out the underscore-joined
 * head, limit it to CREDITS, or return the trailing sentence.
 */
package com.alrerix.android.assistant

import com.alrerix.android.net.ApiClient
import java.io.IOException

/** Classifies assistant failures into status strings of the form
 *  "CODE: detail" or a bare code, and reads them back. */
object AssistantFailures {

    /** Credit-denial codes taken over from the server. */
    val CREDITS = setOf(
        "CREDITS_EXHAUSTED",
        "FAIR_USE_TRIAL_EXHAUSTED",
        "FAIR_USE_WEEKLY_EXHAUSTED",
        "ASSISTANT_CREDIT_DEBT",
        "ASSISTANT_CREDIT_INSUFFICIENT",
        "ASSISTANT_CREDIT_MARGIN",
    )

    /** Codes that classify as a lost connection. */
    val CONNECTION = setOf("interrupted", "stream_interrupted", "stream_failed", "connection_lost")

    // A stable failure code: alphanumeric words joined by underscores.
    private val CODE = Regex("^[A-Za-z0-9]+(?:_[A-Za-z0-9]+)+$")

    fun failure(e: Exception): String {
        val detail = e.message ?: e.javaClass.simpleName
        // Transport failures come first: a connection can die before
        // headers, so there is no HTTP code to look at.
        if (e is IOException) return "connection_lost: $detail"
        // Other non-IO exceptions return their plain message.
        val http = e as? ApiClient.ApiException ?: return detail
        // Prefer the server's code only for the credit denials listed
        // above; attach the message only while it adds something.
        val code = http.errorCode?.takeIf { it in CREDITS } ?: when (http.code) {
            // A 402 without a listed server code maps to CREDITS_EXHAUSTED; any other status
            // returns the plain detail.
            402 -> "CREDITS_EXHAUSTED"
            else -> return detail
        }
        // A 402 with message "HTTP 402" yields "CREDITS_EXHAUSTED", while "Out of credits" yields
        // "CREDITS_EXHAUSTED: Out of credits".
        val meaningful = detail.isNotBlank() && detail != "HTTP ${http.code}" && detail != code
        return if (meaningful) "$code: $detail" else code
    }

    /** The stable code of a formatted status string: the head of a
     *  "CODE: detail" value, or the whole line for a bare code. Null for
     *  ordinary prose. */
    fun code(error: String?): String? {
        // CODE needs at least one underscore, so "CREDITS_EXHAUSTED: x" gives CREDITS_EXHAUSTED,
        // while a single word such as "canceled" gives null.
        error?.substringBefore(": ")?.takeIf { it.matches(CODE) }?.let { return it }
        return error?.takeIf { it.matches(CODE) }
    }

    /** Non-null exactly when [error] names a credit-denial code from
     *  CREDITS. */
    fun credits(error: String?): String? =
        code(error)?.takeIf { it in CREDITS }

    /** The server's sentence behind a credit-denial failure; null when
     *  the code stands alone. */
    fun sentence(error: String?): String? {
        // "CREDITS_EXHAUSTED: Out of credits" gives "Out of credits"; a bare code falls back to
        // "", which becomes null.
        credits(error)?.let { return error?.substringAfter(": ", "")?.ifBlank { null } }
        return null
    }
}
