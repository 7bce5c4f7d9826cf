/*
 * Compose UI for a guided practice step. StageTake keeps one counter of revealed words, keyed to
 * the phrase. A timed coroutine raises that counter. The text bubble, the cue highlight and the
 * DictationPill arguments are all derived from it. Two helpers read the device's first locale to
 * pick the other guide language and to format a language label.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.alrerix.android.overlay.DictationPill
import com.alrerix.android.overlay.languageLabel
import kotlinx.coroutines.delay

/** The guided practice "take": the phrase to say appears word by word,
 *  and finishing only goes through once the last word is out. */
@Composable
fun BoxScope.StageTake(phrase: String, onCancel: () -> Unit, onFinish: () -> Unit) {
    val colors = LocalNotesPalette.current
    // Splitting on single spaces means a double space yields an empty word, which still counts
    // toward the total and the reveal time.
    val words = remember(phrase) { phrase.split(' ') }
    val reduced = LocalReducedMotion.current
    // Keyed on phrase, so a new phrase restarts at zero. Under reduced motion it starts full, so
    // the loop never runs and finishing works at once.
    val heard = remember(phrase) { mutableIntStateOf(if (reduced) words.size else 0) }
    // Reveal one more word every 160 ms until the whole phrase is out.
    LaunchedEffect(phrase) {
        // A three-word phrase is fully shown after 480 ms. A phrase change cancels this coroutine
        // and starts a fresh one.
        while (heard.intValue < words.size) {
            delay(160)
            heard.intValue += 1
        }
    }
    Column(
        Modifier.align(Alignment.BottomEnd).padding(8.dp).testTag("guide-take"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.End,
    ) {
        // At zero nothing is revealed, so the bubble is left out rather than drawn empty.
        if (heard.intValue > 0) {
            NText(
                words.take(heard.intValue).joinToString(" "),
                13,
                colors.sec,
                modifier = Modifier.widthIn(max = 240.dp)
                    .clip(Radius.row)
                    .background(colors.raised)
                    .border(1.dp, colors.edge, Radius.row)
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
        // The cue flag turns true only when every word is shown.
        Box(
            cue(Modifier, heard.intValue == words.size, Radius.pill),
        ) {
            // The first argument grows by 600 per revealed word (three words give 1800L). The
            // second stays true while words remain, and the fifth argument is a no-op.
            DictationPill(
                heard.intValue * 600L,
                heard.intValue < words.size,
                false,
                onCancel,
                {},
                {
                    // Presses before the last word is revealed are ignored.
                    if (heard.intValue == words.size) {
                        onFinish()
                    }
                },
            )
        }
    }
}

// The other guide language: Spanish on English devices, English otherwise.
@Composable
fun otherLanguage(): String =
    if (LocalConfiguration.current.locales[0].language == "en") "es" else "en"

/**
 * The label from languageLabel is lowercased only on Spanish-language devices; other locales get
 * it unchanged.
 */
@Composable
fun inSentence(code: String): String {
    val name = languageLabel(code)
    return if (LocalConfiguration.current.locales[0].language == "es") name.lowercase() else name
}
