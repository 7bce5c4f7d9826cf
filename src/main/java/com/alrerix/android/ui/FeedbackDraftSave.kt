package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.net.FeedbackClient

/**
 * Stores the draft for the account and reports whether it was saved.
 */
internal fun saveDraft(context: Context, account: String?, draft: FeedbackClient.Draft): Boolean =
    FeedbackDrafts.save(context, account ?: return false, draft)
