/*
 * Shows the current inline capture notice from CaptureNotices.inline and nothing when none is set.
 * The notice is sorted into one of three cases: a meeting or dictation capture, a failed link
 * capture, or a file rejection. That case sets the icon, message and actions. The primary action
 * is upload, copy link or review. Dismissing hides the notice by its operation id.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.capture.FileFailure
import com.alrerix.android.capture.LinkSource
import com.alrerix.android.diagnostics.Notices
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.system.SystemEntry

/**
 * The default handlers only set shared request values: the pair 0 to null on ActivityNav, and
 * "file" on SystemEntry.
 */
@Composable
fun CaptureInlineNotice(
    modifier: Modifier = Modifier,
    review: () -> Unit = { ActivityNav.request = 0 to null },
    upload: () -> Unit = { SystemEntry.request = "file" },
) {
    // Returns before drawing anything when no inline notice exists.
    val n = CaptureNotices.inline ?: return
    val dur = n.kind in listOf("MEETING", "DICTATION")
    val context = LocalContext.current
    val edition = LocalPlayEdition.current
    // Only a failed notice whose error is a link error keeps its URL.
    val linkUrl = n.url?.takeIf { n.reason == CaptureNoticeReason.Failed && n.error?.startsWith("link_") == true }
    // On the Play edition, a failed link whose error allows it offers a file upload instead.
    val canUpload = linkUrl != null && edition && LinkSource.uploadHelps(n.error)
    // File rejections map to a readable message instead of the raw error code.
    val fileMsg = FileFailure.messageRes(n.error)
    // Feedback for the copy-link action.
    val copied = androidx.compose.ui.res.stringResource(com.alrerix.android.R.string.cui_link_copied)
    val copyFailed = androidx.compose.ui.res.stringResource(com.alrerix.android.R.string.cui_link_copy_failed)
    // The link message wins over the file message, which wins over the duration message.
    val message = if (linkUrl != null) {
        // The !! holds because linkUrl is non-null only when error starts with "link_". For
        // example, "link_x" passes "x" to LinkSource.messageRes.
        androidx.compose.ui.res.stringResource(LinkSource.messageRes(n.error!!.removePrefix("link_"), edition))
    } else if (fileMsg != null) {
        androidx.compose.ui.res.stringResource(fileMsg)
    } else if (dur && n.duration > 0) {
        tr("El audio está a salvo", "The audio is safe") + " · ${captureTime(n.duration)}"
    } else {
        null
    }
    InlineNotice(
        title = noticeTitle(n) + " · " + noticeStatus(n),
        iconName = if (dur) "graphic_eq" else if (linkUrl != null) "link" else "description",
        modifier = modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp).testTag("capture-inline-notice"),
        message = message,
        tone = if (n.reason == CaptureNoticeReason.Failed) NoticeTone.Error else NoticeTone.Attention,
        actionLabel = if (canUpload) tr("Subir el archivo", "Upload the file")
        else if (linkUrl != null) androidx.compose.ui.res.stringResource(com.alrerix.android.R.string.cui_link_copy)
        else tr("Revisar", "Review"),
        // Copying overwrites the clipboard; a failed copy is logged and reported as an error notice.
        onAction = if (canUpload) upload
        else if (linkUrl != null) {
            { try { copyText(context, linkUrl); InAppNotices.show(copied) }
              catch (e: Exception) { TechLog.e("notices", "link not copied", e); Notices.add(Notices.Level.ERROR, copyFailed) } }
        } else review,
        onDismiss = { CaptureNotices.hide(n.operationId) },
        // A link notice keeps a way to review next to the copy action.
        secondaryActionLabel = if (linkUrl != null) tr("Revisar", "Review") else null,
        onSecondaryAction = if (linkUrl != null) review else null,
    )
}
