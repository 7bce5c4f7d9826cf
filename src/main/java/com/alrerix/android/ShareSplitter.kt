/*
 * Builds SharedItems from a share's stream Uris. For each Uri it gives a display-name and
 * MIME-type pair, taken from MediaImport and the activity's content resolver.
 */
package com.alrerix.android

import android.content.Intent
import android.net.Uri
import com.alrerix.android.capture.SharedItems
import com.alrerix.android.media.MediaImport
import kotlinx.coroutines.CoroutineScope

/**
 *
 * Splits the shared stream Uris into [SharedItems]. Each stream is described by its display name
 * and its own resolved MIME type, falling back to the share's [Intent.getType] when the content
 * resolver gives none.
 */
class ShareSplitter(
    private val streams: List<Uri>,
    private val intent: Intent,
    private val activity: MainActivity,
) {
    operator fun invoke(scope: CoroutineScope): SharedItems<Uri> = SharedItems.split(streams) { uri ->
        val name = runCatching { MediaImport.displayName(activity, uri) }.getOrNull().orEmpty()
        // Because of runCatching, a resolver exception counts as a missing type, so it also falls
        // back to intent.type.
        val type = runCatching { activity.contentResolver.getType(uri) }.getOrNull() ?: intent.type
        name to type.orEmpty()
    }
}
