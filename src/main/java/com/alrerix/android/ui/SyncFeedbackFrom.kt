/*
 * Copies FeedbackRequest.from into the state only while a feedback request is pending.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

fun syncFeedbackFrom(feedbackFrom: MutableState<String>) {
    if (FeedbackRequest.pending != null) feedbackFrom.value = FeedbackRequest.from
}
