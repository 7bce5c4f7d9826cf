/*
 * Runs a dictate attempt a single time.
 */
package com.alrerix.android.net

/**
 * Runs [withImmediateRetry]'s attempt once after checking that the attempt
 * count is positive.
 */
object RetryQueue {
    const val MAX_ATTEMPTS = 1

    fun withImmediateRetry(
        attempts: Int = MAX_ATTEMPTS,
        attempt: () -> DictateClient.Result,
    ): DictateClient.Result {
        // A zero or negative count throws IllegalArgumentException before the attempt runs.
        require(attempts > 0)
        return attempt()
    }
}
