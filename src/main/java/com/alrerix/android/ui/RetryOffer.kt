package com.alrerix.android.ui

import com.alrerix.android.assistant.AssistantJob

/** A retry on offer: the job to retry, if any, and its label. */
data class RetryOffer(val job: AssistantJob?, val label: String)
