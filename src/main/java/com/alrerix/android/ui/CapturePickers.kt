/*
 * Presents a half-sheet offering video, audio or other media sources and forwards the chosen
 * source to the open callback. Visibility is held in Compose state, so choose, pick, a dismiss, or
 * a pending MediaChoice request each recompose Chooser. Chooser must be placed in a composition
 * for the sheet to appear or for pending requests to be consumed.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

/**
 * The in-app chooser for picked media: video / audio / other each get their own row, and the
 * chosen [MediaSource] is handed to [open].
 */
class CapturePickers(private val open: (MediaSource) -> Unit) {
    /**
     * Compose-observable flag; Chooser renders no sheet while it is false.
     */
    internal var visible by mutableStateOf(false)

    /** Opens the chooser. */
    fun choose() { visible = true }

    /**
     * Hides the sheet before calling open, so the chooser is already closed when the callback
     * runs.
     */
    internal fun pick(source: MediaSource) {
        visible = false
        open(source)
    }

    /**
     * Shows the chooser sheet while it is visible; a pending request in [MediaChoice] is
     * consumed here and opens the chooser.
     */
    @Composable
    fun Chooser() {
        val pending = MediaChoice.pending
        // Reruns whenever pending changes; the inner check makes the run triggered by its return
        // to false do nothing.
        LaunchedEffect(pending) {
            if (MediaChoice.pending) {
                MediaChoice.taken()
                visible = true
            }
        }
        // This return comes after the effect, so pending requests are still watched while the
        // sheet is hidden.
        if (!visible) return
        // Dismissing only hides the sheet; open is not called.
        HalfSheet(title = stringResource(R.string.media_choose_title), onDismiss = { visible = false }) {
            Column(modifier = Modifier.testTag("media-chooser")) {
                OptionRow(
                    LibraryAction("video_library", label = stringResource(R.string.media_choose_video), click = { pick(MediaSource.Video) }),
                    testTag = "media-video",
                )
                OptionRow(
                    LibraryAction("audio_file", label = stringResource(R.string.media_choose_audio), click = { pick(MediaSource.Audio) }),
                    testTag = "media-audio",
                )
                OptionRow(
                    LibraryAction("folder_open", label = stringResource(R.string.media_choose_other), click = { pick(MediaSource.Other) }),
                    testTag = "media-other",
                )
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
