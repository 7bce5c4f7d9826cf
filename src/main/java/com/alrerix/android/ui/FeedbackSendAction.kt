/*
 * Bundles everything a feedback send needs into one object that can be used wherever a no-argument
 * callback is expected. Plain values are fixed when the object is built, while the state holders
 * are read by sendFeedback only when the action runs.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alrerix.android.net.FeedbackClient
import java.util.Locale
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope

internal class FeedbackSendAction(
    private val canSend: Boolean,
    private val surface: String,
    private val page: String,
    private val locale: Locale,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val draft: MutableState<FeedbackClient.Draft>,
    private val attachment: FeedbackClient.Attachment,
    private val pictures: SnapshotStateList<FeedbackClient.Picture>,
    private val dismiss: () -> Unit,
    private val text: (Int) -> String,
    private val context: Context,
    private val account: String?,
    private val includeLog: MutableState<Boolean>,
    private val drafts: CoroutineDispatcher,
) : () -> Unit {
    override fun invoke() {
        // Arguments are passed to sendFeedback in the same order as the constructor parameters, so
        // adding a parameter means changing both lists.
        sendFeedback(canSend, surface, page, locale, scope, busy, error, draft, attachment, pictures, dismiss, text, context, account, includeLog, drafts)
    }
}
