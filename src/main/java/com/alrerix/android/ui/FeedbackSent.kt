/*
 * Sends a feedback report through the Convex backend under the given account and turns backend
 * failures into user-facing text.
 */
package com.alrerix.android.ui

import android.content.Context
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.FeedbackClient

/**
 * The picture list is copied at call time, so later edits do not change what is sent, and
 * includeLog is read once here. A failure whose code has no known text falls back to the generic
 * image-failed string.
 */
internal suspend fun sendFeedbackReport(
    draft: FeedbackClient.Draft,
    pictures: SnapshotStateList<FeedbackClient.Picture>,
    where: FeedbackClient.Where,
    attachment: FeedbackClient.Attachment,
    context: Context,
    account: String?,
    includeLog: MutableState<Boolean>,
    text: (Int) -> String,
): FeedbackClient.Sent = FeedbackClient.send(
    FeedbackClient.Convex { name, kind, args ->
        ConvexClient.callString(context, name, kind, args, account)
    },
    draft,
    pictures.toList(),
    includeLog.value,
    {
        "Alrerix Android ${where.version} · Android ${Build.VERSION.RELEASE}\n${TechLog.text()}"
    },
    where,
    attachment,
    { failure: ConvexClient.ConvexException ->
        FeedbackClient.errorText(failure.errorCode)?.let(text)
            ?: text(R.string.feedback_image_failed)
    },
)
