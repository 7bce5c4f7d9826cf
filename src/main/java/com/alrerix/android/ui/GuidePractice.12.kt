/*
 * Builds two guide practice screens in Compose: a reading sample that plays a bundled clip through
 * MediaPlayer inside a ReaderPill, and a translate practice that wires FanScreen callbacks to
 * numbered practice steps. ReadingSample ties the player's lifetime to a DisposableEffect keyed on
 * language, while a separate LaunchedEffect keyed on the playing flag drives the progress bar.
 * TranslatePractice builds its step list first and passes its size to rememberPractice, so the
 * indices given to practice.done match the list order.
 */
package com.alrerix.android.ui

import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.overlay.FanPage
import com.alrerix.android.overlay.ReadingState
import com.alrerix.android.overlay.ReaderPill
import kotlinx.coroutines.delay

@Composable
private fun BoxScope.ReadingSample(
    spanish: Boolean,
    stop: () -> Unit,
) {
    val context = LocalContext.current
    // Progress is estimated rather than read from the player: 0.025 every 200 ms takes 40 ticks,
    // about 8 seconds, to reach 1f, unless the completion listener sets it to 1f first.
    var progress by remember { mutableFloatStateOf(0f) }
    var playing by remember { mutableStateOf(true) }
    var mediaPlayer by remember { mutableStateOf<MediaPlayer?>(null) }

    // Plays the sample clip in the chosen language and releases it when left.
    DisposableEffect(spanish) {
        // When create returns null or throws, mediaPlayer stays null, so the pill's toggle still
        // flips playing and the bar but drives no audio.
        val player = try {
            MediaPlayer.create(
                context,
                if (spanish) R.raw.guide_reading_es else R.raw.guide_reading_en,
            )?.apply {
                setOnCompletionListener {
                    playing = false
                    progress = 1f
                }
                start()
            }
        } catch (e: Exception) {
            TechLog.e("guide", "reading sample unavailable", e)
            null
        }
        // Kept in state so the toggle lambda reaches the current player; when the language
        // changes, onDispose releases the old player before the effect creates the next one.
        mediaPlayer = player
        onDispose {
            runCatching { player?.release() }
        }
    }
    // Advances the progress bar in small steps while the sample plays.
    LaunchedEffect(playing) {
        // The effect restarts each time playing flips, so pausing ends this loop and resuming
        // continues from the current progress; once progress reaches 1f the loop no longer
        // advances it.
        while (playing && progress < 1f) {
            delay(200)
            progress = (progress + 0.025f).coerceAtMost(1f)
        }
    }
    Box(
        modifier = Modifier.align(Alignment.BottomCenter).padding(8.dp).testTag("guide-reader"),
    ) {
        ReaderPill(
            ReadingState("guide", playing, progress, 1f),
            {
                // The flag is flipped first and the player is then matched to its new value, so a
                // failure in start or pause is logged without undoing the flag.
                playing = !playing
                runCatching {
                    if (playing) mediaPlayer?.start() else mediaPlayer?.pause()
                }.onFailure { TechLog.e("guide", "reading sample paused", it) }
            },
            {},
            stop,
        )
    }
}

@Composable
fun TranslatePractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val palette = LocalNotesPalette.current
    val other = otherLanguage()
    // When the other language is English, the reference reply is the English string and the
    // default source is "en"; otherwise both use Spanish.
    val fromSpanish = other == "en"
    val language = LocalConfiguration.current.locales[0].language
    val steps = listOf(
        stringResource(R.string.guide_tr_step_select),
        stringResource(R.string.guide_tr_step_run),
        stringResource(R.string.guide_replace_step),
        stringResource(R.string.guide_tr_step_send),
    )
    // Step indices passed to practice.done follow the steps list: 0 select, 1 run, 2 replace, 3
    // send.
    val practice = rememberPractice(GuideScene.Translate, steps.size, done, practiced)
    var page by remember { mutableStateOf<FanPage?>(null) }

    val draftWords = stringResource(R.string.guide_tr_draft)
    val draftReply =
        stringResource(if (fromSpanish) R.string.guide_tr_reply_en else R.string.guide_tr_reply_es)

    PracticeLayout(
        stringResource(R.string.guide_tr_title),
        stringResource(R.string.guide_tr_body, inSentence(other)),
        steps,
        practice,
        stringResource(R.string.guide_tr_done, inSentence(other)),
        stringResource(R.string.guide_tr_where),
    ) {
        val context = LocalContext.current
        FanScreen(
            page = page,
            draftText = { page.takeIf { it == null } },
            draftWords = draftWords,
            onPage = { page = it },
            onReplaced = { replaced ->
                practice.done(2)
                Toast.makeText(
                    context,
                    replaced,
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onRead = {
                practice.done(3)
                Toast.makeText(
                    context,
                    R.string.guide_read_demo,
                    Toast.LENGTH_SHORT,
                ).show()
            },
            matchingApp = "",
            directions = if (fromSpanish) {
                // Both branches list the same language codes, in opposite order, for the direction
                // choices shown by FanScreen.
                listOf("es" to Language.englishName("es"), "en" to Language.SPANISH_NAME)
            } else {
                listOf("en" to Language.ENGLISH_NAME, "es" to Language.SPANISH_NAME)
            },
            defaultSource = if (fromSpanish) "en" else "es",
            referenceText = draftReply,
            sourceLanguage = other,
            onSelected = { practice.done(0) },
            onAddressed = { practice.done(1) },
        )
    }
}
