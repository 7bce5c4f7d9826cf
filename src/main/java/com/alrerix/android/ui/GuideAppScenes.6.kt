/*
 * Renders guide scene pieces: a practice note that can be tapped to reveal an orb, and a helper
 * that keeps a scroll view pinned to its end. The note reads stage state from Practice and writes
 * only to the shared noteRevealed flag.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.continuePracticeStageNote(
    practice: Practice,
    noteRevealed: MutableState<Boolean>,
    palette: NotesPalette,
    typed: String,
    full: String,
) {
    var started = practice.on(0)
    var revealed = noteRevealed.value
    // The cue is shown only while stage 0 is active and the note is still hidden. The tap handler
    // rechecks practice.on(0) at click time, so taps outside that stage do nothing.
    Box(Modifier.fillMaxWidth().cue(started && !revealed)
        .clickable(onClick = remember(practice) { { if (practice.on(0)) noteRevealed.value = true } })
        .padding(4.dp).testTag("guide-note-end"), contentAlignment = Alignment.TopStart) {
        Text(buildAnnotatedString {
            append(typed); append(" ")
            // The full line appears once the practice has advanced; it stays in the tertiary color until done.
            if (practice.at >= 1) withStyle(SpanStyle(if (practice.done) palette.text else palette.ter)) { append(full) }
        }, color = palette.text, fontSize = 14.sp, fontFamily = skinSans, lineHeight = 22.sp)
    }
    // Reading noteRevealed here, rather than the earlier snapshot, makes the orb appear on the
    // same recomposition the tap triggers.
    if (noteRevealed.value) {
        // Orb shown below the note once it has been revealed.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Orb(18, playing = true)
        }
    }
}

@Composable
private fun FollowEnd(scroll: ScrollState, on: Boolean) {
    // With reduced motion on, the view jumps to the end instead of animating.
    val reduce = localReducedMotion.current
    // The effect restarts whenever the max scroll value changes (i.e. content grew).
    val end = scroll.maxValue
    // The range skips 0, where the content fits and there is nothing to scroll. It also skips
    // Int.MAX_VALUE, which ScrollState reports before its first layout.
    LaunchedEffect(on, end) { if (on && scroll.maxValue in 1..<Int.MAX_VALUE) { if (reduce) scroll.scrollTo(scroll.maxValue) else scroll.animateScrollTo(scroll.maxValue) } }
}
