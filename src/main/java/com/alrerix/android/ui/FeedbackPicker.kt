/*
 * Turns picked image URIs into feedback pictures, preparing each one off the main thread before
 * adding it to the shared list. The draft-change handler runs after each addition, and any failure
 * ends the loop with a message in the error state.
 */
package com.alrerix.android.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.net.FeedbackClient
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Picture identity is assigned only after local preparation succeeds.
 * Any failure stops the whole batch.
 */
internal suspend fun pickImages(
    uris: List<Uri>,
    room: Int,
    pictures: SnapshotStateList<FeedbackClient.Picture>,
    text: (Int) -> String,
    context: Context,
    draft: MutableState<FeedbackClient.Draft>,
    scope: CoroutineScope,
    drafts: CoroutineDispatcher,
    account: String?,
    error: MutableState<String?>,
    preparing: MutableState<Boolean>,
) {
    try {
    // Only the first room URIs are tried, so with room 2 and five picks the last three are
    // ignored.
    for (uri in uris.take(room)) {
        val bytes = withContext(Dispatchers.IO) {
            feedbackImageBytes(context, uri)
        }
        // Controllato anche dopo il decode: un altro percorso può aver
        // già riempito l'ultimo posto.
        if (pictures.size >= 3) break
        // Pictures added before a failing URI stay in the list, and only the rest of the batch is
        // dropped.
        pictures.add(
            FeedbackClient.Picture(UUID.randomUUID().toString(), bytes),
        )
        onDraftChanged(scope, draft, drafts, text, context, account, error, draft.value)
    }
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so it ends the coroutine instead of showing a prepare error.
        throw cause
    } catch (_: FeedbackImages.Rejected) {
        error.value = text(R.string.feedback_image_types)
    } catch (cause: Exception) {
        TechLog.e("feedback", "image not prepared", cause)
        error.value = text(R.string.feedback_image_prepare_failed)
    } finally {
        // This runs on every outcome, including cancellation, so the preparing flag is always
        // cleared.
        preparing.value = false
    }
}
