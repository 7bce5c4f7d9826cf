/*
 * Reports through the done callback whether the retried job was sent.
 */
package com.alrerix.android.ui

internal fun deliverRetryJob(done: (Boolean) -> Unit, sent: Boolean) {
    done(sent)
}
