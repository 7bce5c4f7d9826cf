/*
 * Highlights the wrapped row only the first time it appears with the option on by default, and
 * stores that it was seen so later visits show the plain row.
 */
package com.alrerix.android.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag

// Wraps a row and marks it with a cue the first time the speakers hint is shown,
// recording in shared preferences that the hint was seen.
@Composable
fun SpeakersHint(onByDefault: Boolean, row: @Composable () -> Unit) {
    val context = LocalContext.current
    val prefs = context.getSharedPreferences("alrerix-capture-hints", Context.MODE_PRIVATE)
    // Remembered per onByDefault, so saving the flag below doesn't clear the cue while it is still
    // on screen.
    val firstTime = remember(onByDefault) {
        onByDefault && !prefs.getBoolean("speakersSeen", false)
    }
    // The flag is saved after composition, not during it, and apply writes it in the background.
    LaunchedEffect(firstTime) {
        if (firstTime) prefs.edit().putBoolean("speakersSeen", true).apply()
    }
    // The test tag is added only on first sight, so tests can tell the two states apart.
    Box(
        Modifier
            .cue(firstTime)
            .then(if (firstTime) Modifier.testTag("speakers-first-sight") else Modifier),
        contentAlignment = Alignment.TopStart
    ) { row() }
}
