/*
 * IOException carrying the queue's job-expired message and the underlying cause.
 */
package com.alrerix.android.net

import java.io.IOException

class TranscriptionJobExpired(cause: Exception) :
    IOException(DurableTranscriptionQueue.JOB_EXPIRED, cause)
