/*
 * Bundles everything a feedback send needs into one object that can be used wherever a no-argument
 * callback is expected. Plain values are fixed when the object is built, while the state holders
 * are read by sendFeedback only when the action runs.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alrerix.android.BuildConfig
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.FeedbackClient
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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

/**
 * Sends the draft shown when Send was pressed, with the pictures and, when [includeLog] is set, the
 * log. On success the upload id, the pictures and the stored draft are cleared, the sheet is
 * dismissed and a notice says what arrived; on failure the error code is mapped to a message and
 * the upload ids the server no longer holds are dropped so a retry can go ahead.
 */
internal fun sendFeedback(
    canSend: Boolean,
    surface: String,
    page: String,
    locale: Locale,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    draft: MutableState<FeedbackClient.Draft>,
    attachment: FeedbackClient.Attachment,
    pictures: SnapshotStateList<FeedbackClient.Picture>,
    dismiss: () -> Unit,
    text: (Int) -> String,
    context: Context,
    account: String?,
    includeLog: MutableState<Boolean>,
    drafts: CoroutineDispatcher,
) {
    if (!canSend) return
    busy.value = true
    error.value = null
    val current = draft.value
    val where = FeedbackClient.Where(
        version = BuildConfig.VERSION_NAME.removeSuffix("-debug"),
        system = "android",
        surface = surface,
        page = page,
        skin = ThemeController.skin.key,
        theme = ThemeController.mode.name.lowercase(Locale.ROOT),
        language = locale.toLanguageTag(),
    )
    scope.launch {
        try {
            val sent = withContext(Dispatchers.IO) {
                sendFeedbackReport(current, pictures, where, attachment, context, account, includeLog, text)
            }
            attachment.id = null
            pictures.clear()
            val empty = FeedbackClient.Draft()
            draft.value = empty
            launch {
                val saved = withContext(drafts) { saveDraft(context, account, empty) }
                if (!saved) error.value = text(R.string.feedback_draft_save_failed)
            }
            dismiss()
            val message = when {
                sent.skipped == 0 -> text(R.string.feedback_received)
                sent.skipped == sent.total && sent.total == 1 ->
                    context.getString(R.string.feedback_received_without_one, sent.reason)
                sent.skipped == sent.total ->
                    context.getString(R.string.feedback_received_without_all, sent.reason)
                else ->
                    context.getString(R.string.feedback_received_without_some, sent.skipped, sent.total, sent.reason)
            }
            InAppNotices.show(message.trim(), warning = sent.skipped > 0)
        } catch (expired: CancellationException) {
            throw expired
        } catch (failure: Exception) {
            TechLog.e("feedback", "submit failed", failure)
            val code = (failure as? ConvexClient.ConvexException)?.errorCode
            if (code == "FEEDBACK_LOG_ATTACH_FAILED") attachment.id = null
            if (code == "FEEDBACK_IMAGE_GONE") pictures.forEach { it.uploadedId = null }
            // A changed capture owner comes first: the draft belongs to the old account.
            error.value = if (CaptureRuntime.owner(context) != account) {
                text(R.string.feedback_session_changed)
            } else {
                FeedbackClient.errorText(code)?.let { text(it) } ?: text(R.string.feedback_send_failed)
            }
        } finally {
            busy.value = false
        }
    }
}
