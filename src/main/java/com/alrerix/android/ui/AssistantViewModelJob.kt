/*
 * Forwards an assistant job to the given callback as is.
 */
package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantJob

internal fun deliverJob(callback: (AssistantJob) -> Unit, job: AssistantJob) {
    callback(job)
}
