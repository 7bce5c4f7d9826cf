/*
 * Draws the full-screen welcome guide from a GuideView and sends user input back through
 * GuideActions. A top bar, the current scene and a bottom bar are stacked in one column, and the
 * scene area takes whatever height is left through weight. A null scene stands for the closing
 * screen that follows the listed scenes.
 */
package com.alrerix.android.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.alrerix.android.R
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.foundation.selection.selectable
import androidx.compose.ui.semantics.Role
import com.alrerix.android.capture.TranscribeCredits
import com.alrerix.android.permissions.GuidedPermission
import com.alrerix.android.permissions.PermissionSteps
import com.alrerix.android.permissions.rememberPermissionGuide
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.overlay.AutoWrite
import com.alrerix.android.overlay.OverlayPrefs
import com.alrerix.android.overlay.BubbleFigure
import com.alrerix.android.overlay.BubbleSide
import com.alrerix.android.overlay.FigureState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.foundation.layout.statusBars
import androidx.compose.ui.graphics.graphicsLayer

@Composable
fun WelcomeGuideSurface(view: GuideView, actions: GuideActions) {
    val palette = LocalNotesPalette.current
    val progress = view.progress
    // Back steps to the previous scene while the guide is in progress, otherwise leaves it.
    BackHandler { (if (progress.index > 0 && !progress.finished) actions.back else actions.leave)() }
    // The empty tap detector takes taps on the guide's own surface, which keeps them from reaching
    // anything drawn behind it. The safe-drawing insets keep content clear of system bars and
    // cutouts.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.canvas)
            .pointerInput(Unit) { detectTapGestures { } }
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .testTag("welcome-guide"),
    ) {
        GuideTop(progress, actions)
        // The lambda draws the scene it is given, not progress.scene, so each scene's content is
        // built from the value passed in.
        MotionContent(progress.scene, Modifier.weight(1f)) { scene ->
            Column(Modifier.fillMaxSize()) {
                // Practice scenes fill their weighted box without scrolling. All other scenes go
                // in a padded column that scrolls vertically.
                if (scene != null && scene.practice) {
                    Box(Modifier.weight(1f)) {
                        // Membership in progress.done tells the scene whether this practice was
                        // already finished.
                        PracticeScene(scene, scene in progress.done, actions.practiced)
                    }
                } else {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .verticalScroll(rememberScrollState())
                            .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Any other non-null scene draws nothing in this column.
                        when (scene) {
                            GuideScene.Welcome -> WelcomeScene(progress, actions)
                            GuideScene.Transcribe -> TranscribeScene(view)
                            GuideScene.Mic -> MicScene(view)
                            GuideScene.Dictate -> DictateScene(view)
                            GuideScene.Bubble -> BubbleScene(view)
                            GuideScene.Capture -> CaptureScene(progress, actions)
                            null -> FinalScene(view, actions)
                            else -> Unit
                        }
                    }
                }
                // The bottom bar comes after the weighted area, so it stays pinned below every
                // scene.
                GuideBottom(view, scene, actions)
            }
        }
    }
}

/*
 * Draws the header of a step-by-step guide: a top row with a back control, a part label and a skip
 * action, then a segmented progress bar. Everything shown comes from GuideProgress, and taps are
 * passed on to the callbacks in GuideActions. Nothing here changes state, so the caller must
 * supply a new progress for the header to change after back or leave.
 */
@Composable
private fun GuideTop(progress: GuideProgress, actions: GuideActions) {
    val palette = LocalNotesPalette.current
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 56.dp)
                .padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Back appears only after the first scene and before the guide finishes. Otherwise a
            // 16 dp spacer keeps the label off the edge.
            if (progress.index > 0 && !progress.finished) {
                TouchIcon(
                    name = "arrow_back",
                    contentDescription = stringResource(R.string.guide_back),
                    tint = palette.text,
                    onTap = actions.back,
                )
            } else {
                Spacer(Modifier.width(16.dp))
            }
            // The weighted box takes all width left over by the side controls, so the label keeps
            // its place even when back or skip is absent.
            Box(Modifier.weight(1f)) {
                val scene = progress.scene
                val inPart = progress.inPart
                // The label shows only when both scene and inPart are known. inPart.first and
                // inPart.second follow the part name as format arguments.
                if (scene != null && inPart != null) {
                    Eyebrow(
                        stringResource(R.string.guide_part_progress, partName(scene.part), inPart.first, inPart.second),
                    )
                }
            }
            // Skip is hidden once finished. The 48 dp minimum keeps a usable touch target, and the
            // tag lets UI tests find it.
            if (!progress.finished) {
                TextAction(
                    onClick = actions.leave,
                    modifier = Modifier
                        .heightIn(min = 48.dp)
                        .testTag("guide-skip"),
                ) {
                    NText(
                        stringResource(R.string.guide_skip),
                        14,
                        palette.primary,
                        FontWeight.Medium,
                    )
                }
            }
        }

        // One segment per scene, filled up to the current one.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // Segment i is filled when i <= index, so index 2 of five scenes fills the first three
            // segments and leaves two in the edge colour.
            progress.scenes.forEachIndexed { i, _ ->
                Box(
                    Modifier
                        .weight(1f)
                        .height(4.dp)
                        .clip(Radius.pill)
                        .background(if (i <= progress.index) palette.primary else palette.edge),
                )
            }
        }
    }
}

/*
 * Draws two pieces of a guide screen in Compose: a heading block with a title and secondary body
 * text, and a bordered card that lists numbered steps styled by progress. Both take their colors
 * from the current LocalNotesPalette.
 */
@Composable
private fun SceneHead(title: String, body: String) {
    val p = LocalNotesPalette.current
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The heading semantics let screen readers treat the title as a section heading.
        NText(title, size = 20, weight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() })
        NText(body, size = 14, color = p.sec)
    }
}

@Composable
private fun SceneSteps(steps: List<String>, done: Int = 0) {
    val p = LocalNotesPalette.current
    Column(
        Modifier.fillMaxWidth()
            .clip(Radius.card).background(p.raised).border(1.dp, p.edge, Radius.card)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        steps.forEachIndexed { i, s ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                when {
                    i < done -> Symbol("check_circle", size = 22, color = p.ok)
                    else -> Box(
                        Modifier.size(22.dp).clip(CircleShape)
                            .background(if (i == done) p.primary else p.surface),
                        contentAlignment = Alignment.Center
                    ) {
                        // Labels are one-based, so index 0 reads "1".
                        NText("${i + 1}", size = 12,
                            weight = FontWeight.SemiBold,
                            color = if (i == done) p.onPrimary else p.sec)
                    }
                }
                // Weight gives the text the row's leftover width beside the 22 dp marker.
                NText(s, size = 14,
                    color = if (i < done) p.ter else p.text,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}

/*
 * Draws the welcome step of a guide: a brand badge, a heading and body, then a question with one
 * selectable row per GuideIntent entry. Which row is selected comes only from progress.intent, and
 * tapping a row only calls actions.choose, so the highlight moves only when the caller passes in
 * updated progress. Each row switches its background, border, icon tile and icon tint together on
 * the same selected flag.
 */
@Composable
private fun WelcomeScene(progress: GuideProgress, actions: GuideActions) {
    val p = LocalNotesPalette.current
    Box(
        Modifier
            .size(56.dp)
            .clip(Radius.control)
            .background(p.tint),
        contentAlignment = Alignment.Center,
    ) { BrandSymbol(size = 30) }
    SceneHead(
        stringResource(R.string.guide_welcome_title),
        stringResource(R.string.guide_welcome_body),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NText(
            stringResource(R.string.guide_welcome_question),
            size = 15,
            weight = FontWeight.SemiBold,
        )
        // Rows follow the enum's declaration order, and if progress.intent matches no entry no row
        // is selected; test tags are "guide-intent-" plus intent.id, so they are distinct only if
        // the ids are.
        GuideIntent.entries.forEach { intent ->
            val selected = progress.intent == intent
            val (title, sub) = intentText(intent)
            // Clip precedes background and border so both follow the row shape, and padding
            // follows selectable so the whole padded area takes the tap; heightIn keeps rows at
            // least 56dp tall.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(Radius.row)
                    .background(if (selected) p.tint else p.raised)
                    .border(
                        if (selected) 1.5.dp else 1.dp,
                        if (selected) p.primary else p.edge,
                        Radius.row,
                    )
                    .selectable(
                        selected = selected,
                        role = Role.RadioButton,
                        onClick = { actions.choose(intent) },
                    )
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 14.dp, vertical = 10.dp)
                    .testTag("guide-intent-${intent.id}"),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(Radius.control)
                        .background(if (selected) p.primary else p.surface),
                    contentAlignment = Alignment.Center,
                ) {
                    Symbol(
                        intent.icon,
                        size = 20,
                        tint = if (selected) p.onPrimary else p.primary,
                    )
                }
                // Weight 1f gives the texts all width left after the icon tile and check, keeping
                // the check at the row's end.
                Column(Modifier.weight(1f)) {
                    NText(title, size = 15, weight = FontWeight.SemiBold)
                    NText(sub, size = 12, tint = p.ter)
                }
                // Unselected rows omit the check, so their text column gets that extra width.
                if (selected) {
                    Symbol("check", size = 20, tint = p.primary)
                }
            }
        }
    }
}

/*
 * Composable guide scenes that each read one GuideView snapshot and choose their headings, notices
 * and previews from its state fields, without changing any state themselves. TranscribeScene
 * follows the transcript state, MicScene follows microphone readiness and DictateScene follows the
 * take outcome. intentText pairs each guide intent with a headline and a sub-line. Every scene
 * starts with SceneHead and then adds its own widgets below it.
 */
/**
 * Returns the headline first and the sub-line second. The when has no else branch, so adding a
 * GuideIntent case stops compilation until that case gets its own pair.
 */
@Composable
private fun intentText(intent: GuideIntent): Pair<String, String> = when (intent) {
    GuideIntent.Dictate -> stringResource(R.string.guide_intent_dictate) to
        stringResource(R.string.guide_intent_dictate_sub)
    GuideIntent.Transcribe -> stringResource(R.string.guide_intent_transcribe) to
        stringResource(R.string.guide_intent_transcribe_sub)
    GuideIntent.Meetings -> stringResource(R.string.guide_intent_meetings) to
        stringResource(R.string.guide_intent_meetings_sub)
    GuideIntent.Notes -> stringResource(R.string.guide_intent_notes) to
        stringResource(R.string.guide_intent_notes_sub)
}

/**
 * The transcribe look: a file becomes a transcript, and the transcript becomes a note, drawn as
 * three symbols joined by arrows. It only illustrates, so it is inert.
 */
@Composable
private fun ChainHint(palette: NotesPalette) {
    Row(
        Modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(palette.raised)
            .border(1.dp, palette.edge, Radius.card)
            .padding(horizontal = 14.dp, vertical = 12.dp)
            .inert(),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol("audio_file", size = 22, tint = palette.sec)
        Symbol("arrow_forward", size = 18, tint = palette.ter)
        Symbol("subject", size = 22, tint = palette.sec)
        Symbol("arrow_forward", size = 18, tint = palette.ter)
        Symbol("description", size = 22, tint = palette.primary)
    }
}

/**
 * The bubble look: the user's own bubble figure, idle, as it will float over other apps. It only
 * illustrates, so it is inert.
 */
@Composable
private fun DemoBubble() {
    val context = LocalContext.current
    // The variant follows the user's bubble choice, so the look matches the real bubble.
    val prefs by remember { OverlayPrefs.bubble(context) }.collectAsState()
    Box(Modifier.fillMaxWidth().inert(), contentAlignment = Alignment.Center) {
        Box(Modifier.size(56.dp), contentAlignment = Alignment.Center) {
            BubbleFigure(prefs.variant, FigureState.IDLE, 1f, BubbleSide.RIGHT, !LocalReducedMotion.current)
        }
    }
}

@Composable
private fun TranscribeScene(view: GuideView) {
    // Only the Meetings intent changes this scene: it swaps the title and adds the follow-up line
    // further down.
    val meeting = view.progress.intent == GuideIntent.Meetings
    SceneHead(
        title = stringResource(
            if (meeting) R.string.guide_transcribe_title_meeting else R.string.guide_transcribe_title,
        ),
        body = stringResource(R.string.guide_transcribe_body),
    )
    SceneSteps(
        listOf(
            stringResource(R.string.guide_transcribe_step_pick),
            stringResource(R.string.guide_transcribe_step_cost),
            stringResource(R.string.guide_transcribe_step_note),
        ),
        done = when (view.transcript) {
            // Failed goes back to step 0, the same as Idle, so a failed run looks as if it never
            // started. Done maps to 3, which equals the number of listed steps and so sits past
            // the last one.
            GuideTranscript.Idle, GuideTranscript.Failed -> 0
            GuideTranscript.Working -> 2
            GuideTranscript.Done -> 3
        },
    )
    when (view.transcript) {
        // The Idle notice fills the string's argument with TranscribeCredits.forSeconds(3600.0),
        // the credit figure for one hour of audio.
        GuideTranscript.Idle -> InlineNotice(
            text = stringResource(R.string.guide_transcribe_rate, TranscribeCredits.forSeconds(3600.0)),
            icon = "bolt",
            tone = NoticeTone.Info,
        )
        GuideTranscript.Working -> InlineNotice(
            text = stringResource(R.string.guide_transcribe_working),
            icon = "progress_activity",
            tone = NoticeTone.Info,
        )
        GuideTranscript.Failed -> InlineNotice(
            text = stringResource(R.string.guide_transcribe_failed),
            icon = "error",
            tone = NoticeTone.Error,
        )
        GuideTranscript.Done -> InlineNotice(
            text = stringResource(R.string.guide_transcribe_done),
            icon = "check_circle",
            tone = NoticeTone.Info,
        )
    }
    // Reads the meeting flag computed at the top of the function.
    if (meeting) {
        NText(
            text = stringResource(R.string.guide_transcribe_meeting_next),
            size = 13,
            color = LocalNotesPalette.current.ter,
        )
    }
    // The chain preview shows in every state except Done, so it stays visible through Working and
    // Failed.
    if (view.transcript != GuideTranscript.Done) {
        GuideLook(stringResource(R.string.guide_transcribe_look), "guide-look-transcribe") {
            ChainHint(palette = LocalNotesPalette.current)
        }
    }
}

@Composable
private fun MicScene(view: GuideView) {
    SceneHead(
        title = stringResource(R.string.guide_mic_title),
        body = stringResource(R.string.guide_mic_body),
    )
    // Once the microphone is ready, a static notice replaces the live level preview.
    if (view.micReady) {
        InlineNotice(text = stringResource(R.string.guide_mic_ready), icon = "mic", tone = NoticeTone.Info)
    } else {
        GuideLook(stringResource(R.string.guide_mic_look), "guide-look-mic") {
            MicPrompt()
        }
    }
    // Permission steps always render, whatever micReady says, and list microphone before
    // notifications.
    PermissionSteps(
        state = rememberPermissionGuide(),
        permissions = listOf(GuidedPermission.MICROPHONE, GuidedPermission.NOTIFICATIONS),
    )
}

@Composable
private fun DictateScene(view: GuideView) {
    val palette = LocalNotesPalette.current
    // Only Done gets the saved-note layout. Every other take state, Failed included, falls to the
    // else branch and shows the prompt again.
    when (view.take) {
        GuideTake.Done -> {
            SceneHead(
                title = stringResource(R.string.guide_dictate_done_title),
                body = stringResource(R.string.guide_dictate_done_body),
            )
            // The card title falls back to the default guide name when dictatedTitle is null or
            // blank. For example, "  " shows the default name.
            GuideNoteCard(
                title = view.dictatedTitle?.takeIf(String::isNotBlank) ?: stringResource(R.string.guide_name_dictate),
                text = view.dictated,
                marked = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol("check_circle", color = palette.ok, size = 20)
                NText(stringResource(R.string.guide_dictate_saved), size = 14, weight = FontWeight.Medium, color = palette.ok)
            }
        }
        else -> {
            SceneHead(
                title = stringResource(R.string.guide_dictate_title),
                body = stringResource(R.string.guide_dictate_body),
            )
            // The error notice appears only for Failed. takeKept chooses its wording, with one
            // message for a kept take and one for an empty take.
            if (view.take == GuideTake.Failed) {
                InlineNotice(
                    text = stringResource(
                        if (view.takeKept) R.string.guide_dictate_failed else R.string.guide_dictate_failed_empty,
                    ),
                    icon = "error",
                    tone = NoticeTone.Error,
                )
            }
            GuidePhrase()
            // The preview shows an on-device label above the local-first text, both in small type.
            GuideLook(stringResource(R.string.guide_dictate_look), "guide-look-dictate") {
                NText(
                    text = stringResource(R.string.guide_card_on_device),
                    size = 12,
                    weight = FontWeight.Medium,
                    mono = true,
                    color = palette.ok,
                )
                NText(
                    text = stringResource(R.string.refinement_local_first),
                    size = 12,
                    color = palette.ter,
                )
            }
        }
    }
}

/*
 * Draws three scenes of the welcome guide: a static dictation demo in a framed card, the floating
 * bubble scene and the capture scene. Each scene pairs a SceneHead with optional look-alike demos
 * and a SceneSteps list, whose done count comes from guide state. The bubble scene reads GuideView
 * and the auto-write prefs, while the capture scene reads GuideProgress and hands the capture
 * press to GuideActions.
 */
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
        DictationControls(4000L, false, false, null, {}, onOpen = null)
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
        steps = steps,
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
            GuideNoteCard(stringResource(R.string.guide_bubble_result), it, marked = true)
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
            // Only the capture press is wired; search, assistant and the capture menu are empty
            // lambdas.
            FloatingActionsBar(
                onSearch = {},
                onAssistant = {},
                onCapture = actions.openCapture,
                onCaptureMenu = {},
                fade = LocalNotesPalette.current.surface,
                fadeHeight = 68,
                // Pulses until the capture scene is done.
                capturePulse = progress.done.contains(GuideScene.Capture).not(),
                preview = true,
            )
        }
    }
    // The count jumps from 0 to all 3 once Capture is in progress.done, so the steps are never
    // partly marked.
    SceneSteps(
        steps = listOf(
            stringResource(R.string.guide_capture_step_hold),
            stringResource(R.string.guide_capture_step_look),
            stringResource(R.string.guide_capture_step_close),
        ),
        done = if (progress.done.contains(GuideScene.Capture)) 3 else 0,
    )
}

/*
 * Builds the closing screen of a guided walkthrough. A heading's body text depends on whether the
 * user produced a transcript or a dictation. A card below lists every scene except Welcome, each
 * marked done, working or skipped. When the bubble scene is listed and the bubble is off, its row
 * offers an activate button that calls back through the supplied actions. Scene and part labels
 * are resolved to localized strings during composition.
 */
@Composable
private fun FinalScene(view: GuideView, actions: GuideActions) {
    val palette = LocalNotesPalette.current
    SceneHead(
        stringResource(R.string.guide_final_title),
        stringResource(
            when {
                // A transcript takes priority over a dictation, so if both are set the transcript
                // body is shown, and if neither is set the generic body is used.
                view.progress.transcript != null -> R.string.guide_final_body_transcript
                view.progress.dictation != null -> R.string.guide_final_body_dictation
                else -> R.string.guide_final_body
            },
        ),
    )
    Column(
        Modifier
            .fillMaxWidth()
            .clip(Radius.card)
            .background(palette.raised)
            .border(1.dp, palette.edge, Radius.card)
            .padding(vertical = 4.dp),
    ) {
        // Rows follow the order of progress.scenes with every Welcome entry removed, and a scene
        // counts as done only when progress.done contains it.
        view.progress.scenes.filterNot { it == GuideScene.Welcome }.forEach { scene ->
            val done = view.progress.done.contains(scene)
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Symbol(
                    if (done) "check_circle" else "radio_button_unchecked",
                    size = 20,
                    tint = if (done) palette.ok else palette.ter,
                )
                NText(sceneName(scene), size = 14, modifier = Modifier.weight(1f))
                // For the Bubble scene with the bubble off, the activate button replaces the
                // status label entirely, so the row shows no done or skipped text even when the
                // scene is done.
                if (scene == GuideScene.Bubble && !view.bubbleOn) {
                    TextAction(
                        onClick = actions.bubble,
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .testTag("guide-final-bubble"),
                    ) {
                        NText(
                            stringResource(R.string.guide_bubble_activate),
                            size = 13,
                            color = palette.primary,
                            weight = FontWeight.Medium,
                        )
                    }
                } else {
                    NText(
                        stringResource(
                            when {
                                // Done is checked first, so a finished Transcribe scene never
                                // reads as working. Only Transcribe can show working, and only
                                // while view.transcript is Working. Any other unfinished scene
                                // reads as skipped.
                                done -> R.string.guide_done_state
                                scene == GuideScene.Transcribe &&
                                    view.transcript == GuideTranscript.Working ->
                                    R.string.guide_working_state
                                else -> R.string.guide_skipped_state
                            },
                        ),
                        size = 12,
                        color = palette.ter,
                    )
                }
            }
        }
    }
}

@Composable
private fun sceneName(scene: GuideScene): String = stringResource(
    when (scene) {
        GuideScene.Transcribe -> R.string.guide_name_transcribe
        GuideScene.Mic -> R.string.guide_name_mic
        GuideScene.Dictate -> R.string.guide_name_dictate
        GuideScene.Bubble -> R.string.guide_name_bubble
        GuideScene.OutputLanguage -> R.string.guide_name_output
        GuideScene.Prompt -> R.string.guide_name_prompt
        GuideScene.ReadAloud -> R.string.guide_name_read
        GuideScene.Translate -> R.string.guide_name_translate
        GuideScene.Correct -> R.string.guide_name_correct
        GuideScene.Files -> R.string.guide_name_files
        GuideScene.Meeting -> R.string.guide_name_meeting
        GuideScene.Continue -> R.string.guide_name_continue
        GuideScene.Assistant -> R.string.guide_name_assistant
        GuideScene.Tasks -> R.string.guide_name_tasks
        GuideScene.Links -> R.string.guide_name_links
        GuideScene.Flows -> R.string.guide_name_flows
        GuideScene.Graph -> R.string.guide_name_graph
        else -> R.string.guide_name_capture
    },
)

/**
 * Maps each guide part to its localized label, read during composition the same way sceneName is.
 */
@Composable
private fun partName(part: GuidePart): String = stringResource(
    when (part) {
        GuidePart.Start -> R.string.guide_part_start
        GuidePart.Bubble -> R.string.guide_part_bubble
        GuidePart.App -> R.string.guide_part_app
    },
)

/*
 * Picks the practice screen for a guide scene and hands it the scene's done flag and the
 * onPracticed callback unchanged.
 */
/**
 * Holds no state of its own, so the caller keeps track of which scenes are done.
 */
@Composable
private fun PracticeScene(scene: GuideScene, done: Boolean, onPracticed: (GuideScene) -> Unit) {
    // Because of the else branch, a scene with no branch here still compiles and simply renders
    // nothing, so each new practice screen needs its own branch.
    when (scene) {
        GuideScene.ReadAloud -> ReadAloudPractice(done, onPracticed)
        GuideScene.OutputLanguage -> OutputLanguagePractice(done, onPracticed)
        GuideScene.Translate -> TranslatePractice(done, onPracticed)
        GuideScene.Correct -> CorrectPractice(done, onPracticed)
        GuideScene.Prompt -> PromptPractice(done, onPracticed)
        GuideScene.Assistant -> AssistantPractice(done, onPracticed)
        GuideScene.Files -> FilesPractice(done, onPracticed)
        GuideScene.Meeting -> MeetingPractice(done, onPracticed)
        GuideScene.Continue -> ContinuePractice(done, onPracticed)
        GuideScene.Tasks -> TasksPractice(done, onPracticed)
        GuideScene.Flows -> FlowsPractice(done, onPracticed)
        GuideScene.Links -> LinksPractice(done, onPracticed)
        GuideScene.Graph -> GraphPractice(done, onPracticed)
        // Scenes without a practice screen show nothing here
        else -> Unit
    }
}

/*
 * Builds the bottom action strip of the welcome guide in one stateless composable that branches
 * first on the current scene and then on state read from GuideView: transcript, take, micReady,
 * bubbleOn and the progress record. Each branch emits one prominent button through GuideBottomMain
 * and, when needed, quieter buttons through GuideBottomQuiet. Each button carries a fixed string
 * key and calls one of the lambdas in GuideActions. Nothing is stored here, so every recomposition
 * recomputes which buttons appear from view and scene alone.
 */
// Bottom action area of the welcome guide. Its buttons change with the current scene and with the
// transcript, dictation and take state; without a scene it offers the final actions.
@Composable
private fun GuideBottom(view: GuideView, scene: GuideScene?, actions: GuideActions) {
    // The palette comes from a composition local, so colours follow whatever LocalNotesPalette
    // provides where the guide is composed.
    val palette = LocalNotesPalette.current
    val progress = view.progress
    Column(
        Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        when (scene) {
            GuideScene.Welcome -> {
                // Start stays disabled until an intent is chosen. The hint below shows under
                // exactly the same condition, so the two always appear together.
                GuideBottomMain(stringResource(R.string.guide_start), null, "guide-start",
                    enabled = progress.intent != null, onClick = actions.next)
                if (progress.intent == null) NText(stringResource(R.string.guide_welcome_choose), color = palette.ter, size = 12,
                    modifier = Modifier.fillMaxWidth().padding(top = 4.dp), textAlign = TextAlign.Center)
            }

            // When a transcript is Working or Done, the file actions give way to the dictation
            // offer. Every other transcript value, Failed included, keeps the pick-file layout.
            GuideScene.Transcribe -> when (view.transcript) {
                GuideTranscript.Working, GuideTranscript.Done -> {
                    NText(stringResource(R.string.guide_dictate_offer), 13, palette.sec, modifier = Modifier.padding(bottom = 4.dp))
                    GuideBottomMain(stringResource(R.string.guide_dictate_try), "mic", "guide-dictate-try", onClick = actions.next)
                    GuideBottomQuiet(palette, stringResource(R.string.guide_dictate_later), "guide-dictate-later", actions.dictationLater)
                }

                else -> {
                    GuideBottomMain(stringResource(R.string.guide_transcribe_file), "upload_file", "guide-pick-file", onClick = actions.pickFile)
                    // Two boxes of equal weight split the row in half, so both secondary buttons
                    // get the same width whatever their label lengths.
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            GuideBottomQuiet(palette, stringResource(R.string.guide_transcribe_link), "guide-paste-link", actions.pasteLink)
                        }
                        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // After a failure this slot offers recordings instead of skip. Skip
                            // then moves to its own line below, so it is shown exactly once in
                            // either case.
                            if (view.transcript == GuideTranscript.Failed) GuideBottomQuiet(palette, stringResource(R.string.guide_transcribe_recordings), "guide-recordings", actions.recordings)
                            else GuideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                        }
                    }
                    if (view.transcript == GuideTranscript.Failed) GuideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                }
            }

            GuideScene.Mic -> {
                // Continue is gated on micReady, while skip stays usable, so a user without a
                // ready mic can still leave this scene.
                GuideBottomMain(stringResource(R.string.guide_continue), null, "guide-continue", enabled = view.micReady, onClick = actions.next)
                GuideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
            }

            // Idle and Failed both call actions.dictate and differ only in label and icon. Done
            // drops skip and advances with next.
            GuideScene.Dictate -> when (view.take) {
                GuideTake.Idle -> {
                    GuideBottomMain(stringResource(R.string.guide_dictate_action), "mic", "guide-dictate", onClick = actions.dictate)
                    GuideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                }

                GuideTake.Failed -> {
                    GuideBottomMain(stringResource(R.string.guide_dictate_retry), "refresh", "guide-dictate-retry", onClick = actions.dictate)
                    GuideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                }

                GuideTake.Done -> GuideBottomMain(stringResource(R.string.guide_continue), null, "guide-continue", onClick = actions.next)
            }

            GuideScene.Bubble -> {
                // Once the bubble is on, continue is the only button. Before that, the user gets
                // the enable action plus skip.
                if (view.bubbleOn) GuideBottomMain(stringResource(R.string.guide_continue), null, "guide-continue", onClick = actions.next)
                else GuideBottomMain(stringResource(R.string.guide_bubble_action), "bubble_chart", "guide-bubble", onClick = actions.bubble)
                if (!view.bubbleOn) GuideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
            }

            GuideScene.Capture -> {
                GuideBottomMain(stringResource(R.string.guide_capture_action), "touch_app", "guide-capture", onClick = actions.captureMenu)
                GuideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
            }

            // A null scene is the closing screen. It offers to open the note that was made, or
            // only finish when neither a transcript nor a dictation exists.
            null -> when {
                progress.transcript != null || progress.dictation != null -> {
                    // The transcript wins when both exist. With transcript and dictation both set,
                    // the transcript id is opened under the transcript label. The branch guard
                    // guarantees that at least one is non-null, which keeps the !! from throwing.
                    val id = progress.transcript ?: progress.dictation!!
                    // Keying remember on id and actions reuses the same click lambda across
                    // recompositions until either of them changes.
                    GuideBottomMain(stringResource(if (progress.transcript != null) R.string.guide_final_open_transcript else R.string.guide_final_open_dictation), "description", "guide-final-open", onClick = remember(id, actions) { { actions.openNote(id) } })
                    // The quiet finish reuses the guide_start label, the same text as the lone
                    // finish button in the branch below.
                    GuideBottomQuiet(palette, stringResource(R.string.guide_start), "guide-finish", actions.finish)
                }

                else -> GuideBottomMain(stringResource(R.string.guide_start), null, "guide-finish", onClick = actions.finish)
            }

            else -> if (scene != null && scene.practice) {
                // This branch is reached only by scenes not matched above. Those whose practice
                // flag is unset render an empty area.
                val done = scene in progress.done
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Until the scene is listed in progress.done, skip is shown and continue is
                    // disabled. Afterwards skip disappears and continue is enabled.
                    if (!done) Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        GuideBottomQuiet(palette, stringResource(R.string.guide_skip_step), "guide-skip-step", actions.skipScene)
                    }
                    // When skip is hidden, this is the only weighted child, so continue spans the
                    // whole row.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        GuideBottomMain(stringResource(R.string.guide_continue), null, "guide-continue", enabled = done, onClick = actions.next)
                    }
                }
            }
        }
    }
}

/*
 * Draws the on-screen guide's controls with Compose: two private helpers for a full-width main
 * button and a quieter text action, and GuideCoach, a bordered banner that shows a hint for the
 * current GuideScene with a back action. GuideCoach reads the palette from LocalNotesPalette,
 * picks a string resource by scene, and adds a GuidePhrase panel only for the Dictate scene.
 */
// Main action of the guide's bottom bar.
@Composable
private fun GuideBottomMain(
    label: String,
    symbol: String?,
    tag: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // The alpha is applied on the button's graphics layer, so it fades the whole drawn button,
    // while `enabled` is also passed on to PrimaryButton.
    PrimaryButton(
        label = label,
        icon = symbol,
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            // Dim the button while it is disabled.
            .graphicsLayer { alpha = if (enabled) 1.0f else 0.45f },
        height = 48,
        prominent = true,
        enabled = enabled,
    )
}

// Secondary, text-only action of the guide's bottom bar.
@Composable
private fun GuideBottomQuiet(
    palette: NotesPalette,
    label: String,
    tag: String,
    onClick: () -> Unit,
) {
    // The 48dp minimum height keeps the tap area large even though the label is only 14sp.
    TextAction(
        onClick,
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .testTag(tag),
    ) {
        NText(
            text = label,
            size = 14,
            color = palette.primary,
            weight = FontWeight.Medium,
        )
    }
}

@Composable
fun GuideCoach(
    scene: GuideScene,
    back: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Colours come from the composition's palette, so the banner follows whichever NotesPalette
    // the caller provides.
    val palette = LocalNotesPalette.current
    // Modifier order matters: the status-bar inset and outer padding come before the clip, so the
    // rounded background and border sit inside that margin; clip precedes background so the fill
    // follows Radius.row.
    Column(
        modifier = modifier
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(horizontal = 12.dp, vertical = 8.dp)
            .fillMaxWidth()
            .clip(Radius.row)
            .background(palette.raised)
            .border(1.dp, palette.primary, Radius.row)
            .testTag("guide-coach"),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .padding(start = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("school", 20, palette.primary)
            // Only Transcribe and Dictate have their own text; every other scene falls through to
            // the capture hint.
            val text = when (scene) {
                GuideScene.Transcribe -> R.string.guide_coach_transcribe
                GuideScene.Dictate -> R.string.guide_coach_dictate
                else -> R.string.guide_coach_capture
            }
            // The weight gives the hint all leftover row width, pushing the back action to the
            // end.
            NText(
                text = stringResource(text),
                size = 13,
                modifier = Modifier.weight(1.0f),
            )
            TextAction(
                back,
                Modifier
                    .heightIn(min = 48.dp)
                    .testTag("guide-coach-back"),
            ) {
                NText(
                    text = stringResource(R.string.guide_coach_back),
                    size = 13,
                    color = palette.primary,
                    weight = FontWeight.Medium,
                )
            }
        }
        // Only Dictate adds the phrase panel under the row, always in its compact form with 8dp
        // side and bottom insets.
        if (scene == GuideScene.Dictate) {
            GuidePhrase(
                modifier = Modifier.padding(start = 8.dp, top = 0.dp, end = 8.dp, bottom = 8.dp),
                compact = true,
            )
        }
    }
}

