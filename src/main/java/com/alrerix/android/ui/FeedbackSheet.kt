/*
 * Renders a half-sheet feedback form and builds the quoted draft text used to report a piece of AI
 * output. The sheet keeps a per-account draft in Compose state, and every change goes through edit
 * and then persist. persist updates the state at once and writes the draft in the background.
 * Picked images are compressed off the main thread and kept in a separate in-memory list. send
 * snapshots the draft and app context and calls FeedbackClient on IO. On success it clears
 * everything and shows a notice; on failure it maps the error code to a message and drops stale
 * upload ids so a retry can go ahead.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.BuildConfig
import com.alrerix.android.R
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.flows.tr
import com.alrerix.android.net.ConvexClient
import com.alrerix.android.net.FeedbackClient
import java.text.NumberFormat
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The feedback form in a half sheet: kind, text, up to three images and an
 * optional log. The draft is stored per account; "Keep draft" closes the
 * sheet without clearing it, a successful send clears it.
 */

private const val QUOTE = 2000

/** Draft text for reporting a piece of AI output: the quoted excerpt, cut at
 *  [QUOTE] characters, plus a place to say what is wrong. */
fun aiReportDraft(text: String, reference: String): String {
    val clean = text.trim()
    // For a 2500-character text, the first 2000 characters are kept, trailing whitespace is
    // trimmed and "…" is appended. The quote is therefore at most 2001 characters, and a text of
    // exactly 2000 characters is kept whole without the ellipsis.
    val quote = if (clean.length > QUOTE) clean.take(QUOTE).trimEnd() + "…" else clean
    // The reference fills the {0} placeholder. The result ends with a space after the "What is
    // wrong" label so the user's words follow it on the same line.
    return tr("Reporto este texto de la IA ({0}):", "I am reporting this AI text ({0}):", reference) +
        "\n\n«$quote»\n\n${tr("Qué está mal:", "What is wrong:")} "
}

/**
 * account keys both the stored draft and the session check after a failed send. surface and page
 * are only reported in the Where context. dismiss runs after a successful send or from "Keep
 * draft".
 */
@Composable
fun FeedbackSheet(
    account: String,
    surface: String,
    page: String,
    dismiss: () -> Unit,
) {
    val ink = LocalNotesPalette.current
    val context = LocalContext.current
    // The first configured locale formats the character counter and is sent as the language tag.
    val locale = LocalConfiguration.current.locales[0]
    val scope = rememberCoroutineScope()
    // Draft writes run one at a time, in order.
    val storeDispatcher = remember { Dispatchers.IO.limitedParallelism(1) }

    // The draft is read once, during first composition. remember has no key, so a different
    // account passed later does not re-read it.
    var draft by remember { mutableStateOf(FeedbackDrafts.read(context, account)) }
    // Images live only in this list and are never written by persist, so they are lost when the
    // sheet leaves composition.
    val images = remember { mutableStateListOf<FeedbackClient.Picture>() }
    // A single Attachment is kept across send attempts. Its id is cleared after success or after a
    // log-attach failure.
    val upload = remember { FeedbackClient.Attachment() }
    var attachLog by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var loadingImages by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // Every string is formatted with 3, the image limit. Strings without a placeholder ignore the
    // extra argument.
    val text: (Int) -> String = remember(context) { { id -> context.getString(id, 3) } }

    // The in-memory draft changes before the save finishes, so the UI never waits on storage. A
    // failed save only shows an error and keeps the edit in memory.
    fun persist(next: FeedbackClient.Draft) {
        draft = next
        scope.launch {
            val saved = withContext(storeDispatcher) { FeedbackDrafts.save(context, account, next) }
            if (!saved) error = text(R.string.feedback_draft_save_failed)
        }
    }

    // Every edit gets a fresh revision id before it is stored.
    fun edit(next: FeedbackClient.Draft) {
        // Passing the same draft keeps text and kind and only bumps the revision id. Image
        // additions and removals use this to mark the draft as changed.
        persist(next.copy(next.text, next.kind, UUID.randomUUID().toString()))
    }

    // A feedback request posted before the sheet opened is merged into the stored draft.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs once when the sheet enters composition. A null result leaves
        // the stored draft as read.
        FeedbackRequest.take()?.let { request ->
            edit(draft.suggested(request.text, request.kind))
        }
    }

    fun storeImages(uris: List<Uri>) {
        if (uris.isEmpty()) return
        // With 2 images held and 3 picked, room is 1: the limit error is shown and only the first
        // picked image is loaded. With 3 held, the error is set and nothing loads.
        val room = 3 - images.size
        error = if (uris.size > room) text(R.string.feedback_image_limit) else ""
        if (room <= 0) return
        loadingImages = true
        scope.launch {
            try {
                val wanted = uris.take(room)
                val loaded = withContext(Dispatchers.IO) {
                    // Images that cannot be read or compressed yield null and are dropped.
                    wanted.mapNotNull { uri ->
                        val bytes = runCatching { feedbackImageBytes(context, uri) }.getOrNull()
                        bytes?.let { FeedbackClient.Picture(UUID.randomUUID().toString(), it) }
                    }
                }
                // Any dropped image replaces the limit message with the invalid-image message.
                if (loaded.size != wanted.size) {
                    error = text(R.string.feedback_image_invalid)
                }
                // The list is updated back on the composition scope after withContext returns,
                // then the revision is bumped.
                images += loaded
                edit(draft)
            } finally {
                // This runs in finally, so the attach button is re-enabled even on failure or
                // cancellation.
                loadingImages = false
            }
        }
    }

    // The picker also caps selection at 3, but storeImages still trims to the remaining room
    // because images may already be attached.
    val pick = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(3),
        onResult = ::storeImages,
    )

    // This is recomputed on every recomposition. A 4001-character text disables Send and turns the
    // counter red through the same 4000 limit.
    val canSend = !busy && !loadingImages && draft.text.isNotBlank() && draft.text.length <= 4000
    fun send() {
        if (!canSend) return
        busy = true
        error = ""
        // The draft is captured before launching so the payload is the one the user pressed Send
        // on.
        val current = draft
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
                    sendFeedbackReport(current, images, where, upload, context, account, mutableStateOf(attachLog), text)
                }
                // On success the upload id, the images and the stored draft are all reset before
                // the sheet closes, so reopening starts empty.
                upload.id = null
                images.clear()
                val cleared = FeedbackClient.Draft()
                draft = cleared
                withContext(storeDispatcher) { FeedbackDrafts.save(context, account, cleared) }
                dismiss()
                // With total 3 and skipped 1, the "some" message gets 1, 3 and the reason. With
                // total 1 and skipped 1, the single-item message is used. When several items are
                // all skipped, the "all" message is used.
                val message = when {
                    sent.skipped == 0 -> text(R.string.feedback_received)
                    sent.skipped == sent.total && sent.total == 1 -> {
                        context.getString(R.string.feedback_received_without_one, sent.reason)
                    }
                    sent.skipped == sent.total -> {
                        context.getString(R.string.feedback_received_without_all, sent.reason)
                    }
                    else -> {
                        context.getString(R.string.feedback_received_without_some, sent.skipped, sent.total, sent.reason)
                    }
                }
                // The notice is styled as a warning whenever at least one item was skipped.
                InAppNotices.show(message.trim(), warning = sent.skipped > 0)
            } catch (expired: CancellationException) {
                throw expired
            } catch (failure: Exception) {
                TechLog.e("feedback", "submit failed", failure)
                // Failures that are not Convex errors give a null code and fall through to the
                // generic or mapped message.
                val code = (failure as? ConvexClient.ConvexException)?.errorCode
                // Clearing these ids leaves the next send with no stored id for the affected
                // uploads. Ids for items not named by the code are kept.
                if (code == "FEEDBACK_LOG_ATTACH_FAILED") upload.id = null
                if (code == "FEEDBACK_IMAGE_GONE") {
                    images.forEach { picture ->
                        picture.uploadedId = null
                    }
                }
                // A changed capture owner takes priority over any error code, because the draft
                // belongs to the old account.
                error = if (CaptureRuntime.owner(context) != account) {
                    text(R.string.feedback_session_changed)
                } else {
                    FeedbackClient.errorText(code)?.let { text(it) } ?: text(R.string.feedback_send_failed)
                }
            } finally {
                // busy also resets after success, although the sheet is already dismissed by then.
                busy = false
            }
        }
    }

    // Swipe or outside dismissal is ignored while sending. Closing would leave composition and
    // cancel the send's scope.
    HalfSheet(
        title = stringResource(R.string.feedback_title),
        onDismiss = { if (!busy) dismiss() },
        growing = true,
    ) {
        // weight with fill = false lets the form shrink and scroll so the button row below stays
        // on screen.
        Column(
            modifier = Modifier
                .weight(1f, fill = false)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .testTag("feedback-sheet"),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            NText(stringResource(R.string.feedback_intro), size = 14, color = ink.sec)
            // The order of kinds matches the tab labels. An unknown stored kind gives -1, which is
            // coerced to 0 and shows the idea tab.
            val kinds = listOf("idea", "report")
            PillTabs(
                listOf(
                    stringResource(R.string.feedback_kind_idea),
                    stringResource(R.string.feedback_kind_report),
                ),
                kinds.indexOf(draft.kind).coerceAtLeast(0),
                48,
                minWidth = 40,
                size = 14,
            ) { index -> if (!busy) edit(draft.copy(kind = kinds[index])) }
            // Each keystroke creates a new revision and queues a save. Input is ignored while
            // sending.
            LibraryInput(
                value = draft.text,
                onValueChange = { if (!busy) edit(draft.copy(text = it)) },
                label = stringResource(R.string.feedback_text),
                modifier = Modifier.testTag("feedback-text"),
                multiline = true,
                minLines = 8,
                minHeight = 120.dp,
            )
            // The count uses the locale's grouping, so 1234 shows as "1,234" in en-US.
            NText(
                text = stringResource(R.string.feedback_count, NumberFormat.getIntegerInstance(locale).format(draft.text.length)),
                size = 12,
                color = if (draft.text.length > 4000) ink.err else ink.ter,
                modifier = Modifier.fillMaxWidth(),
                align = TextAlign.End,
                tabular = true,
            )
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Labels are 1-based. Removing an image clears any image error and bumps the draft
                // revision.
                images.forEachIndexed { index, picture ->
                    FeedbackThumb(
                        picture = picture,
                        index = index + 1,
                        enabled = !busy,
                        remove = {
                            images.remove(picture)
                            error = ""
                            edit(draft)
                        },
                    )
                }
                // The attach button disappears once three images are held, so the picker cannot be
                // opened at the limit.
                if (images.size < 3) {
                    PrimaryButton(
                        label = stringResource(R.string.feedback_attach_images),
                        iconToken = "add_photo_alternate",
                        onClick = {
                            if (!busy && !loadingImages) pick.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        },
                        height = 48,
                        primary = true,
                        enabled = !busy && !loadingImages,
                        modifier = Modifier.testTag("feedback-attach"),
                    )
                }
            }
            NText(
                text = stringResource(R.string.feedback_image_count, images.size, 3),
                size = 12,
                color = ink.ter,
            )
            // The whole row toggles the option. The checkbox gets no callback of its own, so a tap
            // is handled once. The flag is not part of the draft and starts unchecked each time
            // the sheet opens.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(Radius.control)
                    .clickable(enabled = !busy, role = Role.Checkbox) { attachLog = !attachLog }
                    .testTag("feedback-log"),
            ) {
                WaCheckbox(attachLog, null, enabled = !busy)
                NText(
                    text = stringResource(R.string.feedback_include_log),
                    size = 14,
                    modifier = Modifier.weight(1f),
                )
            }
            NText(stringResource(R.string.feedback_privacy), size = 12, color = ink.sec)
            if (error.isNotEmpty()) {
                NText(error, size = 13, color = ink.err, modifier = Modifier.testTag("feedback-error"))
            }
        }
        Row(
            Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // "Keep draft" only dismisses; the draft has already been saved by each edit.
            Box(
                Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp)
                    .clip(Radius.control)
                    .background(ink.raised)
                    .border(1.dp, ink.edge, Radius.control)
                    .clickable(enabled = !busy, onClick = dismiss)
                    .padding(horizontal = 8.dp)
                    .testTag("feedback-keep"),
                contentAlignment = Alignment.Center,
            ) { NText(stringResource(R.string.feedback_keep_draft), size = 14, align = TextAlign.Center) }
            PrimaryButton(
                label = stringResource(if (busy) R.string.feedback_sending else R.string.feedback_send),
                iconToken = "send",
                onClick = ::send,
                enabled = canSend,
                height = 48,
                lineBreak = true,
                modifier = Modifier.weight(1f).testTag("feedback-send"),
            )
        }
    }
}

/** One image thumbnail with a remove control. */
@Composable
private fun FeedbackThumb(
    picture: FeedbackClient.Picture,
    index: Int,
    enabled: Boolean,
    remove: () -> Unit,
) {
    val ink = LocalNotesPalette.current
    // Decoded at the largest power-of-two sample size that keeps the short side at 216 px or more.
    val bitmap = remember(picture.key) {
        val bounds = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
        android.graphics.BitmapFactory.decodeByteArray(picture.bytes, 0, picture.bytes.size, bounds)
        var sample = 1
        // For a 4000×3000 image, the short side 3000 gives sample 2 (1500), 4 (750) and 8 (375),
        // then stops at 16 (187 < 216), decoding at 500×375. Unreadable bytes leave the bounds
        // negative, so sample stays 1 and the second decode yields null.
        while (minOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 216) sample *= 2
        android.graphics.BitmapFactory.decodeByteArray(
            picture.bytes,
            0,
            picture.bytes.size,
            android.graphics.BitmapFactory.Options().apply { inSampleSize = sample },
        )?.asImageBitmap()
    }
    val imageLabel = stringResource(R.string.feedback_image_alt, index)
    val removeLabel = stringResource(R.string.feedback_remove_image, index)
    Box(Modifier.size(72.dp).testTag("feedback-image")) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(Radius.control)
                .background(ink.sunken)
                .border(1.dp, ink.edge, Radius.control)
                .semantics { contentDescription = imageLabel },
        ) {
            // When decoding fails, only the sunken background and border are drawn.
            bitmap?.let {
                Image(
                    bitmap = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        // The tap target is 48 dp, larger than the 24 dp close circle, and overlaps the
        // thumbnail's top-right corner.
        Box(
            Modifier
                .align(Alignment.TopEnd)
                .size(48.dp)
                .clickable(enabled = enabled, role = Role.Button, onClick = remove)
                .semantics { contentDescription = removeLabel },
            contentAlignment = Alignment.TopEnd,
        ) {
            Box(
                Modifier
                    .padding(4.dp)
                    .size(24.dp)
                    .clip(Radius.pill)
                    .background(ink.raised)
                    .border(1.dp, ink.edge, Radius.pill),
                contentAlignment = Alignment.Center,
            ) { Symbol("close", 16, ink.text) }
        }
    }
}
