/*
 * Builds still, non-interactive illustrations for a dictation guide in Jetpack Compose: a
 * captioned frame that animates in, a sample spoken phrase, a mock note card and a mock microphone
 * permission prompt. GuideLook wraps any of the others as its content, and all of them take
 * colours from LocalNotesPalette and shapes from Radius. The inert modifier removes accessibility
 * semantics and swallows touches, so MicPrompt looks like a dialog but never acts like one.
 * GuideNoteCard's look is chosen entirely by whether its text is null, blank or filled.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.alrerix.android.R

/**
 * Shows an eye icon with the caption above the caller's content, in one column that fades and
 * slides in together and carries the given test tag.
 */
@Composable
internal fun GuideLook(caption: String, tag: String, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalNotesPalette.current
    val reduced = LocalReducedMotion.current
    // The illustration fades and slides in; with reduced motion it starts at its final frame
    val shown = remember { Animatable(if (reduced) 1f else 0f) }
    // Keyed on Unit, the animation starts once when GuideLook enters composition, and later
    // recompositions don't restart it.
    LaunchedEffect(Unit) { shown.animateTo(1f, motionSpec(reduced, Motion.spatial())) }
    Column(
        Modifier
            .fillMaxWidth()
            .graphicsLayer {
                // Clamping keeps alpha valid even if the animation spec overshoots past 1.
                alpha = shown.value.coerceIn(0f, 1f)
                // Slide offset is proportional to what is still hidden: at 0 the column sits 12dp
                // low, at 0.5 it sits 6dp low, at 1 it is in place. Because this is a graphics
                // layer, only drawing moves and layout is unaffected.
                translationY = (1f - shown.value) * 12.dp.toPx()
            }
            .testTag(tag),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Symbol("visibility", size = 18, tint = p.primary)
            // The weight gives the caption all the width left after the icon, so long captions
            // wrap instead of pushing the icon out.
            NText(caption, 13, color = p.sec, modifier = Modifier.weight(1f))
        }
        content()
    }
}

/**
 * Makes a subtree purely visual. The empty clearAndSetSemantics drops this node's and its
 * children's semantics. The pointer loop never ends on its own and is cancelled only when the
 * modifier leaves composition.
 */
internal fun Modifier.inert(): Modifier = this
    .clearAndSetSemantics { }
    .pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The Initial pass reaches this node before its children, so consuming every
                // change here leaves the children only consumed events.
                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
            }
        }
    }

/**
 * Card showing the example phrase to say. In compact mode the padding, spacing, icon and text are
 * smaller and the "say" heading is left out.
 */
@Composable
internal fun GuidePhrase(modifier: Modifier = Modifier, compact: Boolean = false) {
    val p = LocalNotesPalette.current
    // Merging descendants makes the icon and both texts read as one accessibility item.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(p.tint)
            .border(1.dp, p.primary.copy(alpha = 0.35f), Radius.card)
            .padding(horizontal = if (compact) 10.dp else 14.dp, vertical = if (compact) 8.dp else 12.dp)
            .semantics(mergeDescendants = true) { }
            .testTag("guide-phrase"),
        horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Symbol("record_voice_over", size = if (compact) 18 else 22, tint = p.primary)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp), horizontalAlignment = Alignment.Start) {
            if (!compact) NText(stringResource(R.string.guide_dictate_say), 12, color = p.primary, weight = FontWeight.SemiBold)
            NText(stringResource(R.string.guide_dictate_example), if (compact) 14 else 16, color = p.text, weight = FontWeight.Medium)
        }
    }
}

/**
 * Mock note whose body depends on text. When marked is true, the border and the dictated text get
 * the highlight colours. Filled text is a polite live region, so screen readers announce changes
 * without interrupting.
 */
@Composable
internal fun GuideNoteCard(title: String, text: String?, marked: Boolean = false, modifier: Modifier = Modifier) {
    val p = LocalNotesPalette.current
    Column(
        modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(p.raised)
            .border(1.dp, if (marked) p.primary else p.edge, Radius.card)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .testTag("guide-note-card"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Symbol("description", size = 18, tint = p.sec)
            NText(title, 15, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 2)
        }
        when {
            // Null means nothing dictated yet, which shows three grey skeleton lines at 100%, 92%
            // and 60% width. This check must come first so the later branches see a non-null text.
            text == null -> Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                listOf(1f, 0.92f, 0.60f).forEach { fraction ->
                    Box(Modifier.fillMaxWidth(fraction).height(8.dp).clip(Radius.pill).background(p.edge))
                }
            }
            // Blank text, including the empty string, means dictation is in progress, which shows
            // a cued edit icon with the "writing" label.
            text.isBlank() -> Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.cue(true, CircleShape).padding(4.dp), contentAlignment = Alignment.TopStart) {
                    Symbol("edit_note", size = 18, tint = p.primary)
                }
                NText(stringResource(R.string.guide_dictate_writing), 14, color = p.sec)
            }
            else -> NText(
                text,
                15,
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radius.row)
                    .background(if (marked) p.tint2 else p.raised)
                    .padding(horizontal = 8.dp, vertical = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite }
                    .testTag("guide-dictated-text"),
            )
        }
    }
}

/**
 * Imitation of the system microphone permission prompt, made inert so its options can't be tapped
 * or focused.
 */
@Composable
internal fun MicPrompt() {
    val p = LocalNotesPalette.current
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(p.raised)
            .border(1.dp, p.edge, Radius.card)
            .padding(horizontal = 16.dp, vertical = 14.dp)
            .inert(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape).background(p.tint), contentAlignment = Alignment.Center) {
            Symbol("mic", size = 20, tint = p.primary)
        }
        NText(stringResource(R.string.guide_mic_ask), 14, weight = FontWeight.Medium, textAlign = TextAlign.Center)
        // List order decides the styling: only index 0 (the first option) gets the cue, the
        // primary colour, the bold weight and the tinted pill, and the other two stay plain.
        listOf(R.string.guide_mic_while, R.string.guide_mic_once, R.string.guide_mic_deny).forEachIndexed { index, label ->
            NText(
                stringResource(label),
                14,
                color = if (index == 0) p.primary else p.sec,
                weight = if (index == 0) FontWeight.SemiBold else FontWeight.Normal,
                modifier = Modifier
                    .fillMaxWidth()
                    .cue(index == 0, Radius.pill)
                    .clip(Radius.pill)
                    .background(if (index == 0) p.tint else p.surface)
                    .padding(horizontal = 10.dp, vertical = 10.dp),
                textAlign = TextAlign.Center,
            )
        }
    }
}
