/*
 * Gives the capture screen two ways to bring in media: system pickers and a link field. The
 * pickers are three activity-result launchers whose results all go to one `onPicked` callback as a
 * list of URIs. The link field waits until the URL stops changing, asks `LinkAudio` to read it,
 * and then draws whatever `LinkAudio.step` holds for that URL: reading, ready, downloading or
 * failed. In the Play edition the field shows only a hint and never starts a read.
 */
package com.alrerix.android.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.capture.LinkAudio
import com.alrerix.android.media.ArchiveImport
import kotlinx.coroutines.delay

internal const val AUDIO_ROOT = "audio_root"
private const val MEDIA_DOCUMENTS = "com.android.providers.media.documents"

/**
 * Gives the MIME filters for each source. `Other` merges audio, video and the archive types so one
 * document picker accepts them all.
 */
fun mediaTypes(source: MediaSource): Array<String> = when (source) {
    MediaSource.Audio -> arrayOf("audio/*")
    MediaSource.Video -> arrayOf("video/*")
    MediaSource.Other -> arrayOf("audio/*", "video/*", *ArchiveImport.MIME_TYPES)
}

@Composable
fun rememberCapturePickers(onPicked: (List<Uri>) -> Unit): CapturePickers {
    // The launchers are registered once, so their result lambdas read the newest `onPicked`
    // through this state. Otherwise they would keep calling whichever lambda was passed on the
    // first composition.
    val latest = rememberUpdatedState(onPicked)
    val visual = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia()) { latest.value(it) }
    val audio = rememberLauncherForActivityResult(OpenAudio()) { latest.value(it) }
    val docs = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { latest.value(it) }
    // Keyed on the three launchers, so callers get the same `CapturePickers` object across
    // recompositions.
    return remember(visual, audio, docs) {
        CapturePickers { source ->
            when (source) {
                MediaSource.Audio -> audio.launch(mediaTypes(source))
                MediaSource.Other -> docs.launch(mediaTypes(source))
                // Video goes through the visual media picker restricted to `VideoOnly`, so the
                // MIME array that `mediaTypes` returns for `Video` is not used here.
                MediaSource.Video -> visual.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.VideoOnly))
            }
        }
    }
}

// Links are handled on the phone only outside the Play edition.
@Composable
fun linksOnPhone(): Boolean = !LocalPlayEdition.current

/**
 * Turns a failure reason code into a message resource. Any code not listed, such as "timeout",
 * falls back to the generic `link_failed` text.
 */
fun linkFailure(reason: String): Int = when (reason) {
    "unavailable" -> R.string.link_failed_unavailable
    "private" -> R.string.link_failed_private
    "blocked" -> R.string.link_failed_blocked
    "age" -> R.string.link_failed_age
    "live" -> R.string.link_failed_live
    "outdated" -> R.string.link_failed_outdated
    "not_media" -> R.string.link_failed_not_media
    "playlist" -> R.string.link_failed_playlist
    "offline" -> R.string.link_failed_offline
    else -> R.string.link_failed
}

// The link row: 600 ms after the URL changes it is read through LinkAudio.
// Where links don't run on the phone, only a hint is shown under the field.
@Composable
fun LinkField(state: CaptureViewState, change: (String, String) -> Unit, action: (String) -> Unit) {
    val colors = LocalNotesPalette.current
    val context = LocalContext.current
    OutlinedTextField(
        value = state.url,
        onValueChange = { change("url", it) },
        label = { Text(stringResource(R.string.capture_link_field)) },
        singleLine = true,
        modifier = Modifier
            .padding(start = 16.dp, top = 0.dp, end = 16.dp, bottom = 6.dp)
            .fillMaxWidth()
            .testTag("link-field"),
    )
    // Returning here skips the `LaunchedEffect` below, so no read ever starts when links are not
    // handled on the phone.
    if (!linksOnPhone()) {
        NText(
            stringResource(R.string.link_hint_server),
            13,
            colors.sec,
            modifier = Modifier
                .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 8.dp)
                .fillMaxWidth()
                .testTag("link-server"),
        )
        return
    }
    // Keyed on the URL, so each edit cancels the pending delay. Only a value left unchanged for
    // 600 ms reaches `LinkAudio.read`; typing "a" then "ab" quickly reads "ab" once.
    LaunchedEffect(state.url) {
        delay(600)
        LinkAudio.read(context, state.url)
    }
    // A step is only valid for the URL it was read for; once the field
    // moves on, the stale card steps aside instead of lingering.
    val current = LinkAudio.step?.takeIf { it.url == state.url.trim() }
    // Merging the children into one polite live region lets a screen reader announce each state
    // change as a single message.
    Column(
        modifier = Modifier
            .padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 8.dp)
            .fillMaxWidth()
            .testTag("link-state")
            .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite },
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        when (current) {
            null -> NText(
                stringResource(R.string.link_hint),
                13,
                colors.sec,
            )
            is LinkAudio.Step.Reading -> Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Orb(size = 16, pulse = true)
                NText(stringResource(R.string.link_reading), 14, colors.sec)
            }
            is LinkAudio.Step.Ready -> LinkCard(current.title, current.durationMs, progress = null)
            is LinkAudio.Step.Downloading -> {
                LinkCard(
                    current.title,
                    current.durationMs,
                    progress = current.done.toFloat() / current.total.coerceAtLeast(1),
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    NText(
                        if (current.total > 0) {
                            stringResource(
                                R.string.link_downloading_percent,
                                (current.done * 100 / current.total).toInt(),
                            )
                        } else {
                            stringResource(R.string.link_downloading)
                        },
                        13,
                        colors.sec,
                        modifier = Modifier.weight(1f).testTag("link-progress"),
                    )
                    PrimaryButton(
                        stringResource(R.string.link_cancel),
                        "close",
                        { LinkAudio.cancel() },
                        height = 36,
                        compact = true,
                    )
                }
            }
            is LinkAudio.Step.Failed -> Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(colors.err.copy(alpha = 0.08f), Radius.row)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("error", color = colors.err, size = 20)
                NText(
                    stringResource(linkFailure(current.reason)),
                    14,
                    colors.text,
                    modifier = Modifier.weight(1f).testTag("link-error"),
                )
                PrimaryButton(
                    stringResource(R.string.tt_retry),
                    "refresh",
                    {
                        // A failure during a download is retried through the caller's "transcribe"
                        // action. A failure while reading the link just reads the same URL again.
                        if (current.downloading) action("transcribe") else LinkAudio.read(context, state.url)
                    },
                    height = 36,
                    compact = true,
                )
            }
        }
    }
}

// The metadata preview, shared by the ready and downloading states.
@Composable
private fun LinkCard(title: String, durationMs: Long, progress: Float?) {
    // Used for both the ready and downloading states; `progress` is null for ready, and that hides
    // the bar.
    val colors = LocalNotesPalette.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, Radius.row)
            .padding(horizontal = 12.dp, vertical = 10.dp)
            .testTag("link-video"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("smart_display", color = colors.primary, size = 26)
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // A blank or whitespace-only title is replaced with the untitled text.
                NText(
                    title.ifBlank { stringResource(R.string.link_untitled) },
                    14,
                    weight = FontWeight.Medium,
                    maxLines = 2,
                )
                // A duration of zero or less is treated as unknown, and no time line is drawn.
                if (durationMs > 0) {
                    NText(captureTime(durationMs), 12, colors.ter)
                }
            }
        }
        if (progress != null) {
            // The bar value is clamped to 0..1, which absorbs the values above 1 that the
            // unknown-total case can produce.
            WaProgress(progress = { progress.coerceIn(0f, 1f) }, color = colors.primary, track = colors.edge)
        }
    }
}
