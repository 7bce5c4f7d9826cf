/*
 * Wraps a ConvertFailure as a RuntimeException whose message is the detail or the English
 * sentence. text() gives the localized sentence to show, and final tells callers whether repeating
 * the same conversion can help.
 */
package com.alrerix.android.documents

/** A typed conversion failure: [failure] plus an optional [detail] sentence that becomes the
 * exception message (the English failure sentence when absent). */
internal class ConvertException(
    val failure: ConvertFailure,
    val detail: String? = null,
) : RuntimeException(detail ?: failure.en) {

    /** The message shown to the user, appending the request id to the NotReplayable sentence
     * when one is given. */
    fun text(requestId: String? = null): String =
        if (failure == ConvertFailure.NotReplayable && requestId != null) {
            "${failure.message} $requestId"
        } else {
            // All other failures, and NotReplayable without a request id, show only the localized
            // sentence; detail never appears in this text.
            failure.message
        }

    /** A failure that retrying the exact same conversion cannot fix. */
    val final: Boolean
        get() = failure in setOf(
            ConvertFailure.Unsupported,
            ConvertFailure.Protected,
            ConvertFailure.ProtectedPdf,
            ConvertFailure.OldAndroid,
            ConvertFailure.TooLarge,
            ConvertFailure.NotReplayable,
            ConvertFailure.Conflict,
            ConvertFailure.Empty,
            ConvertFailure.StorageFull,
        )
}
