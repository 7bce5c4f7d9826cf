/*
 * Stores the feedback draft of an account and applies a draft change: the new draft shows at once
 * and is written in the background, one write at a time.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.alrerix.android.R
import com.alrerix.android.net.FeedbackClient
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Stores the draft for the account and reports whether it was saved.
 */
internal fun saveDraft(context: Context, account: String?, draft: FeedbackClient.Draft): Boolean =
    account?.let { FeedbackDrafts.save(context, it, draft) } ?: false

/**
 * Gives [next] a fresh revision id and shows it in [draft] before it is stored on [drafts]; a failed
 * save only shows an error in [error] and keeps the edit in memory.
 */
internal fun onDraftChanged(
    scope: CoroutineScope,
    draft: MutableState<FeedbackClient.Draft>,
    drafts: CoroutineDispatcher,
    text: (Int) -> String,
    context: Context,
    account: String?,
    error: MutableState<String?>,
    next: FeedbackClient.Draft,
) {
    val revised = next.copy(next.text, next.kind, UUID.randomUUID().toString())
    draft.value = revised
    scope.launch {
        val saved = withContext(drafts) { saveDraft(context, account, revised) }
        if (!saved) error.value = text(R.string.feedback_draft_save_failed)
    }
}
