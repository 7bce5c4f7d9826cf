/*
 * Draws three scenes of the welcome guide: a static dictation demo in a framed card, the floating
 * bubble scene and the capture scene. Each scene pairs a SceneHead with optional look-alike demos
 * and a SceneSteps list, whose done count comes from guide state. The bubble scene reads GuideView
 * and the auto-write prefs, while the capture scene reads GuideProgress and hands the capture
 * press to GuideActions.
 */
package com.alrerix.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.alrerix.android.R
import com.alrerix.android.overlay.AutoWrite
import com.alrerix.android.overlay.OverlayPrefs

/**
 * Frames the dictation controls in a card that uses the palette's canvas and edge colors, clipped
 * and bordered with the same card radius.
 */
@Composable
private fun ColumnScope.DictateSceneContent(palette: NotesPalette) {
    Box(
        Modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(palette.canvas)
            .border(1.dp, palette.edge, Radius.card)
            .inert(),
    ) {
        // The controls get fixed literal arguments, empty callbacks and no cancel handler, so a
        // press here runs no action.
        DictationControls(4000L, false, false, null, {}, onCancel = null)
    }
}

/** Shows the floating bubble scene of the guide. */
@Composable
private fun BubbleScene(view: GuideView) {
    val context = LocalContext.current
    // Without auto-write the access step drops out of the list and out of its count.
    val withWrite = AutoWrite.declared(context) && !OverlayPrefs.accessDeclined(context)
    SceneHead(
        title = stringResource(R.string.guide_bubble_title),
        body = stringResource(
            if (withWrite) R.string.guide_bubble_body
            else R.string.guide_bubble_body_paste,
        ),
    )
    // The demo bubble shows only while the real bubble is off.
    if (!view.bubbleOn) {
        GuideLook(stringResource(R.string.guide_bubble_look), "guide-look-bubble") { DemoBubble() }
    }
    val steps = buildList {
        add(R.string.guide_bubble_step_read)
        add(R.string.guide_bubble_step_overlay)
        if (withWrite) add(R.string.guide_bubble_step_access)
    }.map { stringResource(it) }
    // Steps are done in order: read, then overlay, then access; all of them once the bubble is on.
    SceneSteps(
        items = steps,
        done = when {
            view.bubbleOn -> steps.size
            // If accepted is false the count is 0, whatever the overlay is. If accepted is true
            // and overlay is false, it is 1. If both are true but the bubble is still off, the
            // count falls through to 2. Without auto-write the list has two items, so that last
            // case already counts every step as done.
            !view.bubbleAccepted || !view.bubbleOverlay -> if (view.bubbleAccepted) 1 else 0
            else -> 2 // access is the only step left
        },
    )
    // Before the bubble is on, the notice shows the later text. Once it is on, the text follows
    // withWrite and the icon turns to a check.
    InlineNotice(
        text = stringResource(
            if (!view.bubbleOn) R.string.guide_bubble_later
            else if (withWrite) R.string.guide_bubble_done else R.string.guide_bubble_done_paste,
        ),
        icon = if (view.bubbleOn) "check_circle" else "bubble_chart",
        tone = NoticeTone.Info,
    )
    // Shows the dictated result once the bubble is on.
    if (view.bubbleOn) {
        // A null or blank result shows no card.
        view.bubbleResult?.takeIf { it.isNotBlank() }?.let {
            GuideNoteCard(stringResource(R.string.guide_bubble_result), it, selected = true)
        }
    }
}

/**
 * Points at the capture button; pressing it opens the real capture through
 * [GuideActions.openCapture].
 */
@Composable
private fun CaptureScene(progress: GuideProgress, actions: GuideActions) {
    SceneHead(
        title = stringResource(R.string.guide_capture_title),
        body = stringResource(R.string.guide_capture_body),
    )
    GuideLook(stringResource(R.string.guide_capture_look), "guide-look-capture") {
        // One painted surface for the whole bar.
        Box(
            Modifier
                .fillMaxWidth()
                .clip(Radius.card)
                .background(LocalNotesPalette.current.surface)
                .testTag("guide-capture-button"),
        ) {
            // Only the research-dictate press is wired; the other capture and recap presses are
            // empty lambdas.
            FloatingActionsBar(
                onCaptureLight = {},
                onCaptureAi = {},
                onRecap = {},
                onResearchDictate = actions.openCapture,
                recapRunning = false,
                surface = LocalNotesPalette.current.surface,
                barHeight = 68,
                // Pulses until the capture scene is done.
                pulseResearch = progress.done.contains(GuideScene.Capture).not(),
                enabled = true,
            )
        }
    }
    // The count jumps from 0 to all 3 once Capture is in progress.done, so the steps are never
    // partly marked.
    SceneSteps(
        items = listOf(
            stringResource(R.string.guide_capture_step_hold),
            stringResource(R.string.guide_capture_step_look),
            stringResource(R.string.guide_capture_step_close),
        ),
        done = if (progress.done.contains(GuideScene.Capture)) 3 else 0,
    )
}
