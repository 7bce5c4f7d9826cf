/*
 * Retries the capture operations behind one job of the activity ledger, as the assistant's
 * Reintentar does for a job it found retryable.
 */
package com.alrerix.android.ui

import com.alrerix.android.capture.CaptureUiRepository

/**
 * Puts each of [operationIds] back in the capture queue through [repository] and returns how many
 * were retried. A refusal (for example a transcription already under way) is thrown to the caller.
 */
fun retryJob(repository: CaptureUiRepository, operationIds: List<String>): Int {
    operationIds.forEach(repository::retry)
    return operationIds.size
}
