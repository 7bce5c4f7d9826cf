/*
 * Builds the document picker intent for choosing several audio files.
 */
package com.alrerix.android.ui

import android.content.Context
import android.content.Intent
import android.provider.DocumentsContract
import androidx.activity.result.contract.ActivityResultContracts

/** Opens audio files via the Storage Access Framework, starting the picker at the media
 *  provider's audio root. */
class OpenAudio : ActivityResultContracts.OpenMultipleDocuments() {
    /**
     * Keeps the superclass intent, so the MIME filters and multiple selection still apply, and
     * only adds a starting location that the picker treats as a hint.
     */
    override fun createIntent(context: Context, input: Array<String>): Intent =
        super.createIntent(context, input).putExtra(
            DocumentsContract.EXTRA_INITIAL_URI,
            DocumentsContract.buildRootUri(
                "com.android.providers.media.documents",
                "audio_root",
            ),
        )
}
