/*
 * Shared constants and pure helpers for the meeting room that derive display and state values from
 * their arguments and keep no state of their own.
 */
package com.alrerix.android.meeting

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alrerix.android.flows.tr
import com.alrerix.android.ui.BrandInk
import com.alrerix.android.ui.BrandSymbol
import com.alrerix.android.ui.LibraryChip
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.LocalReducedMotion
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.Orb
import com.alrerix.android.ui.PrimaryButton
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.SkinSans
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.TouchIcon
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.captureTime
import com.alrerix.android.ui.et
import com.alrerix.android.ui.geistMono
import com.alrerix.android.ui.localNotesPalette
import com.alrerix.android.ui.skinSans
import com.alrerix.android.ui.waElevation
import kotlinx.coroutines.delay

private const val BEFORE_ENTRY_SOUND = 0.2f

const val NOTES_TOLD_MS = 2500L

private const val PHRASE_TAIL = 120

// True when the last turn's text ends with the given line, ignoring case and punctuation.
fun repeatsLastTurn(turns: List<RoomTurn>, line: String): Boolean {
    // Lowercases and collapses every run of non-letters/non-digits into a single space.
    fun flat(s: String) =
        s.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()

    val last = turns.lastOrNull()?.text ?: return false
    // An empty normalized line gives false; "Hi!" against "well, hi" gives "hi" ending "well hi",
    // so true.
    return flat(line).isNotEmpty() &&
        (flat(last) == flat(line) || flat(last).endsWith(" " + flat(line)))
}

fun offeredControls(
    controls: Set<PageControl>,
    failedPanels: Set<PageControl>,
): Set<PageControl> = controls - failedPanels

const val SLOW_ENTRY_MS = 30_000L

fun platformName(platform: MeetingPlatform): String =
    if (platform == MeetingPlatform.MEET) "Meet" else "Zoom"

val MeetingLive.rolling: Boolean get() = recording && !paused && !recordingEnded

/**
 * Capturing additionally needs audio neither left nor still connecting.
 */
val MeetingLive.capturing: Boolean get() = rolling && !audioLeft && !audioConnecting

/**
 * A fixed set of four RoomStage values, so a membership check is a single lookup.
 */
val BEFORE =
    setOf(
        RoomStage.PERMISSION,
        RoomStage.OPENING,
        RoomStage.ENTRY,
        RoomStage.LOBBY,
    )


@Composable
private fun TruthLine(s: String) {
    val p = LocalNotesPalette.current
    val measurer = rememberTextMeasurer()
    // constraints.maxWidth is in pixels, the same unit as the measured width. For example, text
    // measuring 340 px in a 320 px box is shown at 11 instead of 12. The smaller size is not
    // re-measured, so maxLines = 1 keeps it to one line.
    BoxWithConstraints(contentAlignment = Alignment.Center) {
        // Drop to a smaller size when the single line would not fit the available width.
        val scaled =
            measurer.measure(
                s,
                TextStyle(fontSize = 12.sp, fontFamily = SkinSans),
                softWrap = false,
                maxLines = 1,
            ).size.width >
                constraints.maxWidth
        NText(s, size = if (scaled) 11 else 12, color = p.ter, maxLines = 1)
    }
}

/**
 * A filled circle that uses onColor when on and the palette's ter color when off.
 */
@Composable
fun RecDot(
    on: Boolean,
    size: androidx.compose.ui.unit.Dp = 7.dp,
    onColor: Color = LocalNotesPalette.current.err,
) {
    val p = LocalNotesPalette.current
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(if (on) onColor else p.ter),
    )
}

/*
 * RoomControl draws one RoomButton as a tappable column with a coloured circle, an optional count
 * badge and an optional label. The button's look decides the circle size, fill, glyph colour and
 * label colour. The enabled flag dims the whole control and switches its click handling and
 * accessibility state together. A tap runs button.onClick only while enabled is true.
 */
// A round control button with an optional badge and label.
@Composable
fun RoomControl(
    button: RoomButton,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    words: Boolean = true,
    circle: Dp = 52.dp,
) {
    val p = LocalNotesPalette.current
    // STOP and LEAVE count as danger. Their circle grows by 6dp (the default 52dp becomes 58dp),
    // and their symbol is drawn at 26 instead of 22.
    val danger = button.look == ControlLook.STOP || button.look == ControlLook.LEAVE
    val diameter = if (danger) circle + 6.dp else circle
    // Each of these three when blocks maps every look with no else branch, so a new ControlLook
    // needs a colour chosen in all three.
    val circleBg =
        when (button.look) {
            ControlLook.ON -> p.tint
            ControlLook.DECIDED -> p.warn.copy(alpha = 0.14f)
            ControlLook.STOP,
            ControlLook.LEAVE,
            -> p.err
            // A QUIET circle has no fill, so only the edge-coloured border added below makes it
            // visible.
            ControlLook.QUIET -> Color.Transparent
        }
    val glyph =
        when (button.look) {
            ControlLook.ON -> p.primary
            ControlLook.DECIDED -> p.warn
            ControlLook.STOP,
            ControlLook.LEAVE,
            -> BrandInk.White
            ControlLook.QUIET -> p.sec
        }
    val labelColor =
        when (button.look) {
            ControlLook.ON -> p.primary
            ControlLook.DECIDED -> p.warn
            ControlLook.STOP,
            ControlLook.LEAVE,
            -> p.text
            ControlLook.QUIET -> p.sec
        }
    Column(
        modifier =
            modifier
                .alpha(if (enabled) 1f else 0.36f)
                .testTag(button.tag)
                .clickable(
                    enabled = enabled,
                    onClickLabel = button.label,
                    role = Role.Button,
                    onClick = { button.onClick() },
                )
                .semantics(mergeDescendants = true) {
                    contentDescription = button.description
                    if (!enabled) disabled()
                },
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.S4),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Headroom around the circle for the badge.
        Box(
            Modifier.size(4.dp + diameter),
            contentAlignment = Alignment.Center,
        ) {
            // The inner circle sits centred in a box 4dp larger than its diameter, which leaves
            // room for the badge.
            Box(
                Modifier
                    .size(diameter)
                    .clip(CircleShape)
                    .background(circleBg)
                    .then(
                        if (button.look == ControlLook.QUIET) Modifier.border(1.dp, p.edge, CircleShape)
                        else Modifier,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // For STOP, button.icon is ignored and a fixed 18dp white rounded square is drawn
                // instead.
                if (button.look == ControlLook.STOP) {
                    // Stop draws a white square instead of a symbol.
                    Box(
                        Modifier
                            .size(18.dp)
                            .clip(RoundedCornerShape(WaTokens.Radius.R6))
                            .background(BrandInk.White),
                    )
                } else {
                    Symbol(button.icon, if (danger) 26 else 22, glyph, button.look != ControlLook.QUIET)
                }
            }
            // The badge appears only for counts above zero, so zero or a negative count shows
            // nothing.
            if (button.badge > 0) {
                // The badge is anchored at the top centre, and a start padding of half the
                // diameter plus 2dp pushes it rightwards, for example 28dp for the default 52dp
                // circle. The 18dp minimum width keeps a single digit round, and the inner
                // horizontal padding lets longer counts stretch the pill.
                Box(
                    Modifier
                        .align(Alignment.TopCenter)
                        .padding(start = diameter / 2f + 2.dp)
                        .defaultMinSize(minWidth = 18.dp)
                        .height(18.dp)
                        .clip(CircleShape)
                        .background(p.primary)
                        .padding(horizontal = WaTokens.Space.S4),
                    contentAlignment = Alignment.Center,
                ) {
                    // Tabular digits keep each figure the same width, so the badge width depends
                    // only on the digit count.
                    NText(
                        button.badge.toString(),
                        11,
                        p.onPrimary,
                        FontWeight.SemiBold,
                        maxLines = 1,
                        tabular = true,
                    )
                }
            }
        }
        // Even when words is false, the label still reaches accessibility through onClickLabel.
        // Every look except QUIET gets a semibold label.
        if (words) {
            // Label text, shrunk through the listed sizes to fit.
            FitLine(
                button.label,
                listOf(12f, 11f, 10f),
                labelColor,
                if (danger || button.look != ControlLook.QUIET) FontWeight.SemiBold
                else FontWeight.Normal,
            )
        }
    }
}

/*
 * Provides two meeting-room composables: FitLine, which picks a font size for one line of text,
 * and RoomBar, which lays out a row of room buttons. FitLine measures the text at each candidate
 * size against its own width limit. RoomBar draws a canvas background with a one-dp top rule and
 * gives each RoomButton an equal share of the width.
 */
/** Single-line text using the first of [sizes] whose measured width (plus 4%) fits the available width. */
@Composable
fun FitLine(
    text: String,
    sizes: List<Float>,
    color: Color,
    weight: FontWeight = FontWeight.Normal,
    modifier: Modifier = Modifier,
    mono: Boolean = false,
    align: Alignment = Alignment.Center,
) {
    // The measurer is remembered across recompositions, so each measure call reuses it instead of
    // making a new one.
    val measurer = rememberTextMeasurer()
    val family = if (mono) geistMono else skinSans
    BoxWithConstraints(modifier, contentAlignment = align) {
        // Both this limit and the measured width are in pixels. An unbounded parent gives a very
        // large maxWidth, so the first size always fits there.
        val maxW = constraints.maxWidth
        // Sizes are tried in list order, so callers should list them largest first. For example, a
        // 200px-wide measure gives 208, which fits a 210px limit but not a 205px one.
        val size = sizes.firstOrNull { size ->
            measurer.measure(
                text,
                style = TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = family),
                softWrap = false,
                maxLines = 1,
            ).size.width * 1.04f <= maxW
        }
        // When no size fits, or sizes is empty, nothing is drawn and the box stays empty.
        if (size != null) {
            NText(
                text,
                size,
                color = color,
                weight = weight,
                maxLines = 1,
                mono = mono,
            )
        }
    }
}

@Composable
fun RoomBar(
    buttons: List<RoomButton>,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    /** Extra horizontal padding. */
    inset: Dp = 0.dp,
) {
    val palette = localNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .background(palette.canvas)
            .drawBehind {
                // Drawn at y = 0 across the full width, before padding is applied, so the rule
                // spans the whole bar edge.
                drawLine(
                    palette.alt,
                    Offset(0f, 0f),
                    Offset(size.width, 0f),
                    strokeWidth = 1.dp.toPx(),
                )
            }
            .then(modifier)
            .padding(
                start = WaTokens.Space.s6 + inset,
                top = WaTokens.Space.s8,
                end = WaTokens.Space.s6 + inset,
                bottom = 10.dp,
            )
            .testTag("meeting-bar"),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Every control gets weight 1f, so n buttons each take 1/n of the padded width.
        buttons.forEach { button ->
            RoomControl(button, enabled, Modifier.weight(1f))
        }
    }
}

/*
 * Lays out the meeting room's controls as a 92 dp vertical rail with a divider on its left edge.
 * Every control receives the same enabled flag, and SpaceBetween spreads the controls from top to
 * bottom.
 */
/** The narrow column of room-bar controls, drawn on a bar with a divider line on its left edge. */
@Composable
fun RoomRail(buttons: List<RoomButton>, enabled: Boolean, modifier: Modifier = Modifier) {
    val painter = localNotesPalette.current
    Column(
        modifier = modifier
            .width(92.dp)
            .background(painter.canvas)
            .drawBehind {
                // Runs the full height at x = 0 with a 1 dp stroke. It is drawn over the canvas
                // background but under the controls.
                drawLine(painter.alt, Offset(0f, 0f), Offset(0f, size.height), 1.dp.toPx())
            }
            .padding(vertical = WaTokens.Space.s8)
            .testTag("meeting-bar"),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        buttons.forEach { button ->
            val size = if (button.look == ControlLook.STOP || button.look == ControlLook.LEAVE) 44.dp else 46.dp
            // STOP and LEAVE controls get 44 dp and all others 46 dp. Highlighting is always off
            // on this rail.
            RoomControl(button, enabled, words = false, circle = size)
        }
    }
}

/*
 * Draws the meeting room's status strip and a modifier that moves the room between the FULL, MID
 * and TEXT levels. StateStrip shows a status line, plus a record-again button and a more menu that
 * appear only when their callbacks are given. levelSwitch turns vertical drags and taps into
 * RoomAct.Level events using the clamped next and previous helpers, and the caller's act handler
 * applies them.
 */
@Composable
fun StateStrip(
    text: String,
    modifier: Modifier = Modifier,
    action: Pair<String, () -> Unit>? = null,
    more: (() -> Unit)? = null
) {
    val p = LocalNotesPalette.current
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 46.dp)
            .background(p.surface)
            .padding(horizontal = 14.dp, vertical = WaTokens.Space.S6)
            .testTag("meeting-state"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8)
    ) {
        // Status text is announced politely to accessibility services when it changes.
        Row(
            Modifier.weight(1f).semantics(true) { liveRegion = LiveRegionMode.Polite },
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8)
        ) {
            // The parent semantics(true) merges its children, so the dot and the text are
            // announced as one node. The text's weight fills the width left over in that group.
            RecDot(false); NText(text, size = 13, color = p.sec, modifier = Modifier.weight(1f))
        }
        // The label and the handler come as one pair, so a null pair hides the button entirely.
        action?.let { (label, click) ->
            PrimaryButton(
                label,
                "radio_button_checked",
                click,
                Modifier.testTag("meeting-record-again"),
                36,
                true
            )
        }
        // When more is null no icon is composed, so spacedBy leaves no gap for it.
        more?.let { click ->
            TouchIcon(
                name = "more_horiz",
                desc = et("Más", "More"),
                modifier = Modifier.testTag("meeting-more"),
                tint = p.text,
                onClick = { click() }
            )
        }
    }
}

/**
 * Steps toward text: FULL goes to MID, MID goes to TEXT, and TEXT stays TEXT, so repeated calls
 * stop at the end and never wrap around.
 */
fun RoomLevel.next() =
    when (this) { RoomLevel.FULL -> RoomLevel.MID; RoomLevel.MID, RoomLevel.TEXT -> RoomLevel.TEXT }

/**
 * Mirrors next: TEXT goes to MID, MID goes to FULL, and FULL stays FULL.
 */
fun RoomLevel.previous() =
    when (this) { RoomLevel.TEXT -> RoomLevel.MID; RoomLevel.MID, RoomLevel.FULL -> RoomLevel.FULL }

// Vertical swipe beyond 24dp moves between levels; a tap advances to the next level.
@Composable
fun Modifier.levelSwitch(level: RoomLevel, act: (RoomAct) -> Unit): Modifier {
    val density = LocalDensity.current
    // Drag amounts arrive in pixels, so the threshold is converted to pixels too. At density 2.0
    // it is 48px.
    val threshold = with(density) { 24.dp.toPx() }
    // Keyed on level so the detector restarts when the level changes. Otherwise the lambda would
    // keep calling next() and previous() on the old level.
    val gesture = pointerInput(level) {
        // Net signed drag, reset at each drag start, where upward is negative. With a 48px
        // threshold, an upward drag of 60px gives -60 and requests next(). A drag of exactly 48px
        // does nothing because both tests are strict.
        var total = 0f
        detectVerticalDragGestures(onDragStart = { total = 0f }, onDragEnd = {
            when { total < -threshold -> act(RoomAct.Level(level.next())); total > threshold -> act(RoomAct.Level(level.previous())) }
        }) { _, amount -> total += amount }
    }
    // A tap at TEXT still sends Level(TEXT), because next() does not move past TEXT.
    return gesture.clickable(onClickLabel = et("Más texto o más video", "More text or more video"), role = Role.Button) { act(RoomAct.Level(level.next())) }
}

/*
 * Lays out the meeting room's top strip as a column: an optional drag handle, an optional
 * live-phrase row, then a row with recording dot, elapsed time, optional truth text, audio meters
 * and a trailing control. Every value shown is read from the MeetingRoomModel passed in, and act
 * is only handed to the default pause button. The grab and phrase flags switch the first two rows
 * on, while truth and trailing add text or replace the pause button.
 */
// Clock strip: recording state, elapsed time, optional live phrase and truth text,
// audio meters and a trailing control (pause button unless another one is given).
@Composable
fun ClockStrip(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    grab: Boolean = true,
    phrase: Boolean = false,
    truth: String? = null,
    trailing: (@Composable () -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    // liveContent is only asked for when the phrase row will be drawn; otherwise line stays null
    // and is never used.
    val line = if (phrase) liveContent(model) else null
    Column(
        modifier
            .fillMaxWidth()
            .background(p.surface)
            .testTag("meeting-clock"),
    ) {
        // The handle is a fixed 36 by 4 dp rounded bar centred above the other rows, tinted with
        // the palette's ter colour.
        if (grab) {
            Box(
                Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 3.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .clip(RoundedCornerShape(WaTokens.Radius.r4))
                    .background(p.ter)
                    .testTag("meeting-grabber"),
            )
        }
        // The box keeps its 42 dp minimum height even when line is null, so the strip does not
        // jump when a phrase appears or disappears.
        if (phrase) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 42.dp)
                    .padding(start = 14.dp, top = WaTokens.Space.s4, end = WaTokens.Space.s12),
                contentAlignment = Alignment.CenterStart,
            ) {
                line?.let { LivePhrase(it, Modifier.fillMaxWidth()) }
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 42.dp)
                .padding(start = 14.dp, end = WaTokens.Space.s8, bottom = WaTokens.Space.s2),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the dot and the time colour follow model.live.capturing, so the time dims to
            // ter whenever capture is off.
            RecDot(model.live.capturing)
            NText(
                captureTime(model.elapsedMs),
                size = 16,
                color = if (model.live.capturing) p.text else p.ter,
                weight = FontWeight.Medium,
                modifier = Modifier.testTag("meeting-time"),
                maxLines = 1,
                tabular = true,
                singleLine = true,
            )
            // The polite live region lets accessibility services announce changes to this text
            // without interrupting current speech.
            truth?.let {
                NText(
                    it,
                    size = 12,
                    color = p.ter,
                    modifier = Modifier
                        .semantics(mergeDescendants = false) { liveRegion = LiveRegionMode.Polite }
                        .testTag("meeting-truth"),
                    maxLines = 1,
                )
            }
            // Taking weight 1f gives the meters all width left after the dot, time, truth text and
            // trailing control.
            BoxWithConstraints(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // Number of meter bars per side that fit the free width, at most 11; too few shows none.
                var count = ((maxWidth - 52.dp) / 2f / 5.dp).toInt().coerceAtMost(11)
                // Worked example: maxWidth 200 dp gives (200 - 52) / 2 / 5 = 14.8, cut to 14 and
                // capped at 11; maxWidth 70 dp gives 1.8, cut to 1, which becomes 0.
                if (count < 2) count = 0
                // Below 44 dp of free width no meter row is drawn at all.
                if (maxWidth >= 44.dp) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        OthersMeter(model, count)
                        MicMeter(model, count)
                    }
                }
            }
            // When trailing is given, its invoke returns Unit rather than null, so PauseButton is
            // drawn only when trailing is null.
            trailing?.invoke() ?: PauseButton(model, act)
        }
    }
}

/*
 * Renders the meeting room's round icon buttons. PauseButton reads the live paused flag to choose
 * the icon, the spoken label and which RoomAct to send, then hands drawing to RoundButton.
 * RoundButton draws a circle colored from LocalNotesPalette inside a larger touch area, with an
 * optional count badge. LocalRoomLevels passes RoomLevels down the composition.
 */
@Composable
fun PauseButton(model: MeetingRoomModel, act: (RoomAct) -> Unit) {
    // One snapshot drives icon, label and action together, so a press while paused always sends
    // Resume, and one while recording sends Pause.
    val paused = model.live.paused
    RoundButton(
        icon = if (paused) "play_arrow" else "pause",
        description = if (paused) {
            et("Seguir grabando", "Resume recording")
        } else {
            et("Pausar la grabación", "Pause the recording")
        },
        tag = "meeting-pause",
        filled = true,
    ) { act(if (paused) RoomAct.Resume else RoomAct.Pause) }
}
@Composable
fun RoundButton(
    icon: String,
    description: String,
    tag: String,
    filled: Boolean = false,
    badge: Int = 0,
    onClick: () -> Unit,
) {
    val p = LocalNotesPalette.current
    // The outer 48dp box is the touch target and holds the click and semantics; the inner 36dp
    // circle is only visual.
    Box(
        modifier = Modifier
            .size(48.dp)
            .clickable(role = Role.Button, onClickLabel = description, onClick = onClick)
            .semantics { contentDescription = description }
            .testTag(tag),
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.size(36.dp).clip(CircleShape).background(p.raised)
                .border(1.dp, p.edge, CircleShape),
            contentAlignment = Alignment.Center,
        ) { Symbol(icon, size = 19, tint = p.text, filled = filled) }
        // Zero or negative counts draw no badge.
        if (badge > 0) {
            // Fixed 18dp height with an 18dp minimum width keeps one digit round; longer counts
            // widen it into a pill, e.g. 5 gives an 18x18 circle.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = WaTokens.Space.s2)
                    .defaultMinSize(minWidth = 18.dp).height(18.dp)
                    .clip(CircleShape).background(p.primary)
                    .padding(horizontal = WaTokens.Space.s4),
                contentAlignment = Alignment.Center,
            ) {
                // The count is shown in full with no cap, so 120 shows as "120".
                NText(
                    badge.toString(),
                    11,
                    p.onPrimary,
                    FontWeight.SemiBold,
                    null,
                    1,
                    0f,
                    0f,
                    null,
                    null,
                    true,
                )
            }
        }
    }
}

/*
 * Draws two voice meters for a meeting room, one for the other participants and one for the user's
 * microphone. Each takes its level from RoomLevels when one is provided through the composition,
 * and from the model otherwise. It then hands an icon, level, colour, dimmed flag, bar count,
 * optional label and status to VoiceMeter. micMeterTruth decides both the mic's colour and its
 * status, so the two always agree.
 */
/**
 * Defaults to null, so meters use the model's levels unless a caller provides RoomLevels.
 */
internal val LocalRoomLevels: ProvidableCompositionLocal<RoomLevels?> = staticCompositionLocalOf { null }

/**
 * Returns heard and its status text. Before entry, heard is a level threshold, so 0.15 is not
 * heard and 0.2 is. After entry, it comes only from the live flags.
 */
fun micMeterTruth(live: MeetingLive, beforeEntry: Boolean = false, level: Float = 0f): Pair<Boolean, String> {
    val heard = !live.micMuted && !live.micDenied &&
        (if (beforeEntry) level >= 0.2f else live.recording && !live.micTaken && live.micLive)
    // Muted is checked before denied. The unknown text shows only when the mic is not heard.
    val status = when {
        live.micMuted -> tr("Tu micrófono está silenciado", "Your microphone is muted")
        live.micDenied -> tr("Sin permiso de micrófono", "No microphone permission")
        heard -> tr("Tu micrófono capta sonido", "Your microphone picks up sound")
        live.micUnknown -> tr(
            "No se pudo leer si tu micrófono está encendido en la reunión",
            "Could not read whether your microphone is on in the meeting",
        )
        else -> tr("Tu micrófono no capta sonido ahora", "Your microphone picks up no sound now")
    }
    return heard to status
}

// Los demás solo cuentan como oídos mientras se graba con el audio conectado.
@Composable
fun OthersMeter(model: MeetingRoomModel, bars: Int, words: Boolean = false) {
    val nt = localNotesPalette.current
    // Requires recording and none of the four audio-loss flags.
    val chatting = model.live.recording && !model.live.othersLost &&
        !model.live.noAudio && !model.live.audioLeft && !model.live.audioConnecting
    val level = LocalRoomLevels.current?.others ?: model.othersLevel
    VoiceMeter(
        "groups", level,
        if (chatting) nt.primary else nt.ter, !chatting, bars,
        word = if (words) et("Los demás", "The others") else null,
        description = if (chatting) {
            et("Los demás se oyen", "The others are heard")
        } else {
            et("Los demás no se oyen ahora", "The others are not heard now")
        },
    )
}

@Composable
fun MicMeter(model: MeetingRoomModel, bars: Int, words: Boolean = false, beforeEntry: Boolean = false) {
    val nt = localNotesPalette.current
    val muted = model.live.micMuted  // mute explícito
    // Muted alone selects the warn colour and the "Muted" label. Muted or denied switches the icon
    // to mic_off.
    val off = model.live.micMuted || model.live.micDenied
    // Con el micro apagado la barra se queda a cero.
    val level = LocalRoomLevels.current?.mic?.let { if (off) 0f else it } ?: model.micLevel
    // The zeroing above applies only to a RoomLevels value, not to model.micLevel.
    val (heard, status) = micMeterTruth(model.live, beforeEntry, level)
    VoiceMeter(
        if (off) "mic_off" else "mic", level,
        if (muted) nt.warn else if (heard) nt.primary else nt.ter,
        !heard, bars,
        word = if (words) {
            if (muted) et("Silenciado", "Muted") else et("Tu micrófono", "Your microphone")
        } else {
            null
        },
        description = status,
    )
}

/*
 * Draws a live audio meter as one row: an icon, an optional strip of rounded bars and an optional
 * label. A remembered list holds one level per bar, seeded from the fixed silhouette scaled by the
 * first level. Each change of level drops the oldest entry and appends the new one. The canvas
 * draws entry i at i×5dp, so the newest value appears on the right. Accessibility services see the
 * whole row as one description.
 */
/** Fixed bar silhouette, scaled by the level, that seeds the history. */
private val SHAPE =
    floatArrayOf(0.25f, 0.9f, 0.55f, 1f, 0.4f, 0.75f, 0.3f, 0.95f, 0.6f, 0.45f, 0.85f, 0.35f, 0.7f, 0.5f)

/**
 * Live-audio meter. Bars scroll right→left to the right of an icon; [word] appends a level
 * label. When [flat] every bar idles at a fixed resting height. [bars] == 0 renders no bars.
 */
@Composable
fun VoiceMeter(
    icon: String,
    level: Float,
    color: Color,
    flat: Boolean,
    bars: Int,
    word: String?,
    description: String,
) {
    val palette = LocalNotesPalette.current
    // Per-bar level history; oldest dropped, newest (current level) enters at the end.
    val history = remember(bars) {
        mutableStateListOf<Float>().apply {
            repeat(bars) { add(SHAPE[it % SHAPE.size] * level) }
        }
    }
    // Also runs on first composition, so the seeded list shifts once at once. After that it reruns
    // only when level changes value, so a steady level does not scroll. The list length stays
    // equal to bars.
    LaunchedEffect(level, bars) {
        // With zero or negative bars the list is empty, and removeAt(0) would throw.
        if (history.isEmpty()) return@LaunchedEffect
        history.removeAt(0)
        history.add(level)
    }
    Row(
        modifier = Modifier.clearAndSetSemantics { contentDescription = description },
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s4),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, size = 17, tint = color, fill = true)
        if (bars > 0) {
            // Each 3dp bar sits on a 5dp pitch, and the last 2dp gap is dropped: 14 bars give
            // 68dp.
            Canvas(Modifier.size(width = (bars * 5 - 2).dp, height = 22.dp)) {
                val bw = 5.dp.toPx()
                val bar = 3.dp.toPx()
                val r = 2.dp.toPx()
                repeat(bars) { i ->
                    val lvl = if (flat) 0f else (history.getOrNull(i) ?: 0f).coerceIn(0f, 1f)
                    // Levels under 0.08 draw as a 3dp stub at half alpha, so silence stays
                    // visible. Other levels draw at level×22dp tall, centred vertically.
                    val h = if (lvl < 0.08f) bar else lvl * size.height
                    val c = if (lvl < 0.08f) color.copy(alpha = 0.5f) else color
                    drawRoundRect(
                        color = c,
                        topLeft = Offset(i * bw, (size.height - h) / 2f),
                        size = Size(bar, h),
                        cornerRadius = CornerRadius(r),
                    )
                }
            }
        }
        if (word != null) NText(word, 12, palette.sec, maxLines = 1)
    }
}

/*
 * Builds the meeting room's live caption bar. liveContent reads the room model's stage, caption
 * switch and live audio state and yields an icon, a text and a dim flag, or null to hide the bar.
 * LivePhrase draws that triple as a row. shownText picks the original or translated text, and
 * speakerIcon and micLouder pick between the mic and people icons. The `when` branches in
 * liveContent are checked in order, so pause beats the no-live-text notice, which beats the
 * listening state, which beats the actual live line.
 */

@Composable
internal fun LivePhrase(line: Triple<String, String, Boolean>, modifier: Modifier = Modifier) {
    val p = localNotesPalette.current
    val (icon, text, dim) = line

    // A finished phrase arrives whole and can be long, so show only its latest words
    // on screen, starting on a full word.
    val shown = if (text.length > 120) {
        // For a 300-character phrase, this keeps the last 120 characters and then drops everything
        // up to the first space. The result is "…" plus at most 119 characters.
        val tail = text.takeLast(120)
        // Drop the first (possibly cut) word so it starts on a whole word. When there is
        // no space in the tail, keep the tail rather than blanking the phrase.
        "…" + tail.substringAfter(' ')
    } else {
        text
    }
    val expandLabel = et("Ver todo el texto", "See the whole text")

    Row(
        modifier = modifier.testTag("meeting-live"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S6),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, size = 15, color = p.ter)
        // weight(1f) lets the text take the width left between the icon and the expand arrow, and
        // two lines cap its height.
        NText(
            text = shown,
            size = 14,
            color = if (dim) p.ter else p.text,
            maxLines = 2,
            lineHeight = 19f,
            modifier = Modifier.weight(1f),
        )
        // The arrow has no label of its own. Its spoken description comes from this Box's
        // semantics.
        Box(
            modifier = Modifier
                .semantics { contentDescription = expandLabel }
                .testTag("meeting-live-expand"),
        ) {
            Symbol("expand_less", size = 20, color = p.sec)
        }
    }
}

/**
 * What the caption bar shows while inside the room: the icon, the text, and whether the
 * text is dimmed. `null` means the bar is hidden.
 */
@Composable
internal fun liveContent(model: MeetingRoomModel): Triple<String, String, Boolean>? = when {
    !model.captions || model.stage != RoomStage.INSIDE -> null
    model.live.paused -> Triple("pause", et("En pausa. Sigues en la reunión.", "Paused. You are still in the meeting."), true)
    // This notice shows only while audio has neither left nor is connecting. During a reconnect,
    // the later branches decide instead.
    model.live.noLiveText && !model.live.audioLeft && !model.live.audioConnecting ->
        Triple("subtitles_off", et("El texto llega al terminar. Se sigue grabando.", "The text arrives at the end. Recording goes on."), true)

    // The checking state yields to audioConnecting, so a connecting stream skips straight to the
    // live line or hides the bar.
    model.live.checking && !model.live.audioConnecting -> Triple(
        "graphic_eq",
        if (model.live.micLive || model.live.othersHeard) {
            et("Escuchando", "Listening")
        } else {
            et("Esperando la primera voz", "Waiting for the first voice")
        },
        true,
    )

    // A blank live line hides the bar even with captions on and the room entered.
    model.liveLine.isBlank() -> null
    else -> Triple(
        speakerIcon(model, micLouder(model)),
        shownText(model, model.liveLine, model.liveTranslated),
        model.live.audioLeft || model.live.audioConnecting,
    )
}

/**
 * The text a line shows: the translation when a target language is set, the original
 * switch is off and a translation exists; the original otherwise.
 */
internal fun shownText(model: MeetingRoomModel, text: String, translated: String?): String =
    if (model.options.targetCode == null || model.original) {
        text
    } else {
        // A blank or missing translation falls back to the original text, so the line is never
        // left empty by translation.
        translated?.takeIf { it.isNotBlank() } ?: text
    }

/**
 * The icon for a caption line: the mic when the hearer's own microphone is louder, the
 * people icon for the room. Muted wins.
 *
 * [micLouder] defaults to comparing the averaged mic and room levels.
 */
internal fun speakerIcon(model: MeetingRoomModel, micLouder: Boolean = model.micLevel > model.othersLevel): String =
    if (micLouder && !model.live.micMuted) "mic" else "groups"

/** Whether the hearer's mic is the louder stream, preferring the view's live decision. */
@Composable
internal fun micLouder(model: MeetingRoomModel): Boolean {
    val levels = LocalRoomLevels.current
    // A provided decision is overruled when the mic is denied. For example, levels.micLouder true
    // with micDenied true gives false, and speakerIcon then shows "groups".
    return if (levels != null) levels.micLouder && !model.live.micDenied else model.micLevel > model.othersLevel
}

/*
 * Builds two pieces of the meeting room screen: a row with the photo button and the pause control,
 * and a horizontally scrolling row of chips for translation, original text and asking AI. Neither
 * composable holds state of its own. Each reads the MeetingRoomModel and reports every tap only by
 * calling act with a RoomAct.
 */
// This excerpt holds the layer buttons and the room chips of the meeting room screen.
// Members used here but declared in other parts of the class:
//   fun PauseButton(model: MeetingRoomModel, act: (RoomAct) -> Unit)
//   fun RoundButton(icon: String, label: String, testTag: String, active: Boolean, count: Int, onClick: () -> Unit)
//   private fun AskChip(onClick: () -> Unit)

/** Photo and pause buttons in a row. */
@Composable
fun LayerButtons(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The button receives model.photos as its count, and a tap sends RoomAct.Photo.
        RoundButton(
            "add_a_photo",
            et("Tomar una foto de la reunión", "Take a photo of the meeting"),
            "meeting-photo",
            badge = model.photos,
        ) { act(RoomAct.Photo) }
        // PauseButton gets the same model and act, so it reads and reports through the same
        // channel as the photo button.
        PauseButton(model, act)
    }
}

/** The transcript chip row, scrolling horizontally when it does not fit. */
@Composable
fun RoomChips(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    /** Centre the row instead of aligning it to the start. */
    center: Boolean = false,
) {
    // Because the non-centred row is at least maxWidth wide, contentAlignment only changes the
    // layout when center is true and the chips are narrower than the box.
    BoxWithConstraints(modifier = modifier.fillMaxWidth(), contentAlignment = if (center) Alignment.Center else Alignment.CenterStart) {
        // When not centred, the row spans at least the full available width.
        val fit = if (center) 0.dp else maxWidth
        // widthIn comes before horizontalScroll, so the minimum applies to the visible viewport.
        // Padding comes after it, so the padding scrolls with the chips. For example, with a 360dp
        // box and chips needing 500dp, the row is 360dp wide and scrolls by 140dp.
        Row(
            modifier = Modifier
                .widthIn(min = fit)
                .horizontalScroll(rememberScrollState())
                .padding(start = 14.dp, top = WaTokens.Space.s2, end = 14.dp, bottom = WaTokens.Space.s8),
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The label is built from target, but the selected state comes from targetCode. Both
            // are read separately from model.options.
            LibraryChip(
                label = model.options.target?.let { et("Traducir a {0}", "Translate to {0}", it) }
                    ?: et("Traducir", "Translate"),
                selected = model.options.targetCode != null,
                icon = "translate",
                maxChars = 40,
            ) { act(RoomAct.Translate) }
            // The chip shows model.original as its selected state, and a tap sends
            // RoomAct.ToggleOriginal.
            LibraryChip(
                label = et("Ver original", "See original"),
                selected = model.original,
                icon = "subject",
                maxChars = 40,
            ) { act(RoomAct.ToggleOriginal) }
            // AskChip has no model input; it only reports RoomAct.AskAi.
            AskChip { act(RoomAct.AskAi) }
        }
    }
}

/*
 * Renders one turn as a row, with the icon at the left and a column holding the text, the optional
 * original text and the optional time stamp.
 */
/** One turn: icon beside its text, optional original text and time stamp. */
@Composable
private fun Turn(icon: String, text: String, at: String?, ink: Color, original: String? = null) {
    val p = LocalNotesPalette.current
    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        // The 3 dp top padding lowers the icon toward the first text line, because the Row aligns
        // both children to the top.
        Box(Modifier.padding(top = 3.dp), contentAlignment = Alignment.TopStart) {
            Symbol(icon, 17, p.ter)
        }
        Column {
            NText(text, 15, ink, lineHeight = 21.3f)
            // A null original or stamp skips that line, so the column holds one to three lines.
            if (original != null) NText(original, 13, p.ter)
            // The stamp stays on one monospace line.
            if (at != null) NText(at, 11, p.ter, maxLines = 1, monospace = true)
        }
    }
}

/*
 * Renders a meeting room's notes field. It keeps a local copy of the text, reports every edit
 * through act as RoomAct.NotesChanged, and takes on model.notes only when the model's value
 * differs from that copy. Focus drives the look: a dashed track outline and a dim icon at rest,
 * then a solid primary border, a tighter end padding and a Done button while focused. Focus is
 * cleared when the keyboard hides, when a sheet opens, or when Done is tapped. Done with non-blank
 * text briefly shows a line saying where the note goes.
 */
/**
 * The room's notes area: a rounded field with a dashed outline at rest and a
 * solid outline in the notes accent while focused, a pencil icon, a text
 * input, and a "Done" action that appears while it's focused.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun RoomNotes(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    hint: String = notesHint(),
    modifier: Modifier = Modifier,
) {
    val palette = localNotesPalette.current
    // Seeded once from model.notes, then remembered, so typing updates the field at once without
    // waiting for the model to echo the value back.
    var text by remember { mutableStateOf(model.notes) }
    // Don't echo the field's own writes back.
    LaunchedEffect(model.notes) { if (model.notes != text) text = model.notes }
    var focused by remember { mutableStateOf(false) }
    // After "Done", say where the note lives for a short while.
    var told by remember { mutableStateOf(false) }
    // Runs again whenever told changes: on true it waits 2500 ms and resets it, which hides the
    // line below; on false it does nothing.
    LaunchedEffect(told) {
        if (told) {
            delay(2500)
            told = false
        }
    }
    val focusManager = LocalFocusManager.current
    // When the keyboard closes while the field is focused, clear focus too.
    val imeVisible = WindowInsets.isImeVisible
    // Records that the keyboard was up, so focus is cleared only on a change from shown to hidden.
    // If the keyboard never appeared, for example with a hardware keyboard, the field keeps its
    // focus.
    var imeSeen by remember { mutableStateOf(false) }
    // Keyed on both values, so it also runs when focus changes. While imeSeen is false, focusing
    // the field with the keyboard still closed does nothing.
    LaunchedEffect(imeVisible, focused) {
        if (imeVisible) imeSeen = true
        else if (imeSeen) { imeSeen = false; if (focused) focusManager.clearFocus() }
    }
    // A sheet opening while typing takes the focus away from the field.
    LaunchedEffect(model.sheet) {
        // Fires only when the sheet value is something other than NONE; going back to NONE does
        // not give focus back to the field.
        if (model.sheet != RoomSheet.NONE && focused) focusManager.clearFocus()
    }
    val shape = RoundedCornerShape(WaTokens.Radius.R12)
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(WaTokens.Space.S4)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                // Dashed when idle; solid once editing.
                .then(
                    if (focused) {
                        // The same primary colour as the cursor brush, so border and caret match
                        // while editing.
                        Modifier.border(1.dp, palette.primary, shape)
                    } else {
                        // Drawn behind the row's content inside the clipped shape. The corner
                        // radius is a literal 12.dp, separate from WaTokens.Radius.R12 used for
                        // the clip, so changing one means checking the other. The dash pattern is
                        // 4 dp drawn and 3 dp skipped.
                        Modifier.drawBehind {
                            drawRoundRect(
                                color = palette.track,
                                cornerRadius = CornerRadius(12.dp.toPx()),
                                style = Stroke(
                                    width = 1.dp.toPx(),
                                    pathEffect = PathEffect.dashPathEffect(
                                        floatArrayOf(4.dp.toPx(), 3.dp.toPx()),
                                    ),
                                ),
                            )
                        }
                    },
                )
                .padding(start = 11.dp, top = 9.dp, end = if (focused) WaTokens.Space.S2 else 11.dp, bottom = 9.dp)
                .testTag("meeting-notes"),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon is tinted with palette.text while editing and palette.ter at rest,
            // following the same focus flag as the outline.
            Symbol("edit_note", 18, if (focused) palette.text else palette.ter)
            BasicTextField(
                value = text,
                onValueChange = {
                    text = it
                    act(RoomAct.Notes(it))
                },
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 24.dp)
                    .onFocusChanged { focused = it.isFocused }
                    .semantics { contentDescription = hint }
                    .testTag("meeting-notes-field"),
                textStyle = TextStyle(color = palette.text, fontSize = 14.sp, fontFamily = skinSans),
                cursorBrush = SolidColor(palette.primary),
                decorationBox = { field ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The hint shows only while the local text is empty. It shares the
                        // CenterStart alignment with the field, so it sits where the cursor
                        // starts, and field() is drawn after it, on top.
                        if (text.isEmpty()) {
                            androidx.compose.material3.Text(
                                hint,
                                color = palette.dim,
                                fontSize = 14.sp,
                                fontFamily = skinSans,
                            )
                        }
                        field()
                    }
                },
            )
            // Done exists only while focused. Clearing focus in its handler also removes it on the
            // next composition.
            if (focused) {
                com.alrerix.android.ui.TouchIcon(
                    "check", et("Listo", "Done"),
                    tint = palette.primary,
                    onClick = {
                        // Leave the field.
                        focusManager.clearFocus()
                        // Only a non-blank note gets the "where it lives" line.
                        told = text.isNotBlank()
                    },
                    modifier = Modifier.testTag("meeting-notes-done"),
                )
            }
        }
        // Also needs the field to be unfocused: refocusing within the 2.5 s hides the line at
        // once, while the timer still resets told in the background.
        if (told && !focused) {
            com.alrerix.android.ui.NText(
                et("Va a la nota, bajo «Mis notas»", "Goes to the note, under “My notes”"),
                12,
                palette.ter,
                modifier = Modifier.padding(start = WaTokens.Space.S4).testTag("meeting-notes-where"),
                maxLines = 1,
            )
        }
    }
}

/*
 * Compose building blocks for a meeting room screen: a notes field that keeps its own text and
 * reports every edit, a circular brand badge, and a full-screen scrollable column used as a
 * centered or top-anchored cover. All of them take their colors from LocalNotesPalette.current.
 */
/**
 * The text is held in remembered local state, and each keystroke sends the whole current text to
 * onAct as RoomAct.Notes, not just the change.
 */
@Composable
private fun RoomNotes(onAct: (RoomAct) -> Unit) {
    val p = LocalNotesPalette.current
    val hint = notesHint()
    var notes by remember { mutableStateOf("") }
    BasicTextField(
        value = notes,
        onValueChange = {
            notes = it
            onAct(RoomAct.Notes(it))
        },
        decorationBox = { field ->
            Box(contentAlignment = Alignment.CenterStart) {
                // El texto de ayuda solo se ve mientras no hay notas.
                if (notes.isEmpty()) {
                    NText(hint, 14, p.ter)
                }
                // The field is drawn after the hint, so the editable text sits on top of it in the
                // Box.
                field()
            }
        },
    )
}

@Composable
fun notesHint(): String = et("Mis notas", "My notes")

@Composable
fun BrandRing(size: Dp = 92.dp) {
    val p = LocalNotesPalette.current
    Box(
        Modifier.size(size).clip(CircleShape).background(p.tint),
        contentAlignment = Alignment.Center,
    ) {
        // The symbol is 46% of the ring diameter, truncated to a whole number, so the default
        // 92.dp gives 42.32 and then 42.
        BrandSymbol((size.value * 0.46f).toInt(), p.primary)
    }
}

@Composable
fun CenteredCover(modifier: Modifier = Modifier, top: Boolean = false, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalNotesPalette.current
    val screenHeight = LocalConfiguration.current.screenHeightDp.dp
    BoxWithConstraints(modifier.fillMaxSize().background(p.canvas), contentAlignment = if (top) Alignment.TopCenter else Alignment.Center) {
        // Below 360dp of available width, the side padding shrinks from 34dp to 22dp.
        val compact = maxWidth < 360.dp
        // Cover anclada arriba con ~11 % del alto de pantalla.
        val topPad = if (top) screenHeight * 0.11f else WaTokens.Space.s16
        // With vertical scroll, tall content scrolls instead of being clipped, and the children
        // are spaced 10dp apart and centered horizontally.
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(horizontal = if (compact) 22.dp else 34.dp).padding(top = topPad, bottom = WaTokens.Space.s16), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally, content = content)
    }
}

/*
 * Renders the two full-screen covers shown while joining a meeting, both driven by the model's
 * entry progress and a caller-supplied clock value. WaitingRoom passes visible = entry != null to
 * its cover, then shows entry steps, a clock and the mic meter when entry exists, or the time
 * waited since waitingSinceMs when it does not. OpeningCover shows an opening title, a hint and an
 * indeterminate bar before entry starts, switches to steps and a clock once it does, and hands a
 * FAILED step to FailedEntry. All elapsed-time text is computed from now, so it only advances when
 * callers recompose with a newer value.
 */
@Composable
fun WaitingRoom(model: MeetingRoomModel, act: (RoomAct) -> Unit, now: Long) {
    val palette = LocalNotesPalette.current
    // Read once, so every null check below sees the same entry value within one composition.
    val progress = model.entry
    CenteredCover(top = progress != null, modifier = Modifier.testTag("meeting-lobby")) {
        BrandRing()
        NText(
            et("Esperando que te admitan", "Waiting to be let in"),
            size = 16,
            color = palette.text,
            weight = FontWeight.SemiBold,
            align = TextAlign.Center,
        )
        if (progress != null) {
            EntrySteps(
                progress.step,
                model.platform,
                Modifier.padding(vertical = WaTokens.Space.s4),
            )
        }
        NText(
            et(
                "Quien organiza tiene que dejarte entrar.",
                "The organizer has to let you in.",
            ),
            size = 13,
            color = palette.ter,
            align = TextAlign.Center,
        )
        // The name line appears only when the entry carries a name.
        progress?.name?.let { EntryName(it) }
        // The entry's own clock takes priority; the waitingSinceMs fallback is used only without
        // an entry, and -1 there means no start time, so nothing is shown.
        if (progress != null) {
            EntryClock(progress, now)
        } else if (model.waitingSinceMs != -1L) {
            // For example, waitingSinceMs = 1000 and now = 126000 give 125 seconds, shown as
            // "02:05".
            val waited = waitedFor(model.waitingSinceMs, now)
            NText(
                et("Llevas {0} esperando", "Waiting for {0}", waited),
                size = 13,
                color = palette.sec,
                align = TextAlign.Center,
                live = true,
                modifier = Modifier.testTag("meeting-waiting-time"),
            )
        }
        // This reads model.entry directly, which is the same value as progress, so the meter
        // follows the clock branch above.
        if (model.entry != null) MicMeter(model, 8, words = true, beforeEntry = true)
        RoomNotes(model, act, modifier = Modifier.padding(top = WaTokens.Space.s4))
    }
}

/** Formats the time since [sinceMs] as minutes and seconds, never below zero. */
fun waitedFor(sinceMs: Long, now: Long): String {
    // A start later than now clamps to 0 and shows "00:00"; minutes are not capped, so 3700
    // seconds give "61:40".
    val seconds = (now - sinceMs).coerceAtLeast(0L) / 1000L
    return String.format("%02d:%02d", seconds / 60L, seconds % 60L)
}

@Composable
fun OpeningCover(model: MeetingRoomModel, now: Long = 0L, act: (RoomAct) -> Unit = {}) {
    val palette = LocalNotesPalette.current
    val progress = model.entry
    val service = platformName(model.platform)
    CenteredCover(
        top = progress != null,
        modifier = Modifier
            .testTag("meeting-opening")
            .then(
                if (progress != null || model.again == EntryAgain.ROOM) {
                    // Empty pointer input on the cover while entering or asking again.
                    Modifier.pointerInput(Unit) {}
                } else {
                    Modifier
                },
            ),
    ) {
        BrandRing()
        // This check runs before the title, and the early return also skips the steps, clock,
        // meter and progress bar.
        if (progress?.step == EntryStep.FAILED) {
            // A failed entry shows its own screen instead.
            FailedEntry(model, act)
            return@CenteredCover
        }
        NText(
            if (progress == null) {
                et("Abriendo {0}", "Opening {0}", service)
            } else {
                et("Entrando a {0}", "Joining {0}", service)
            },
            size = 16,
            color = palette.text,
            weight = FontWeight.SemiBold,
            modifier = Modifier.testTag("meeting-opening-title"),
            align = TextAlign.Center,
        )
        if (progress == null) {
            // Before any entry progress exists, again == ROOM selects the "keeps asking" line; any
            // other value gets the generic wait hint.
            val line = if (model.again == EntryAgain.ROOM) {
                et(
                    "{0} todavía no acepta la entrada. Alrerix la vuelve a pedir, no tienes que hacer nada.",
                    "{0} has not let you in yet. Alrerix keeps asking for you, there is nothing you need to do.",
                    service,
                )
            } else {
                et(
                    "Puede tardar unos segundos.",
                    "It can take a few seconds.",
                )
            }
            NText(
                line,
                size = 13,
                color = palette.ter,
                align = TextAlign.Center,
                modifier = Modifier.testTag("meeting-opening-line"),
            )
        } else {
            EntrySteps(progress.step, model.platform, Modifier.padding(vertical = WaTokens.Space.s4))
            if (progress.step == EntryStep.ASK) {
                progress.name?.let { EntryName(it) }
            }
            // All four conditions must hold. sinceMs < 0 is excluded as an unset start. For
            // example, sinceMs = 10000 and now = 41000 give 31000, which is at least 30000, so the
            // slow-platform line shows.
            if (
                progress.refused &&
                progress.step == EntryStep.ASK &&
                progress.sinceMs >= 0L &&
                now - progress.sinceMs >= 30_000L
            ) {
                // Refused asks for 30 seconds or more: say the platform is slow to admit guests.
                NText(
                    et(
                        "{0} tarda en dejar pasar a los invitados.",
                        "{0} takes a while to let guests in.",
                        service,
                    ),
                    size = 13,
                    color = palette.ter,
                    align = TextAlign.Center,
                    modifier = Modifier.testTag("meeting-opening-line"),
                )
            }
            // No clock while opening or on audio.
            if (progress.step != EntryStep.OPEN && progress.step != EntryStep.AUDIO) {
                // The clock is drawn for every step except OPEN and AUDIO, including FAILED, but
                // that step never reaches here because of the early return.
                EntryClock(progress, now)
            }
            // During ASK, the meter appears only after the entry reports a measured mic.
            if (progress.step == EntryStep.ASK && progress.micMeasured) {
                MicMeter(model, 8, words = true, beforeEntry = true)
            }
        }
        // The indeterminate bar belongs only to the pre-entry state and disappears once entry
        // progress exists.
        if (progress == null) {
            androidx.compose.material3.LinearProgressIndicator(
                modifier = Modifier
                    .padding(top = WaTokens.Space.s4)
                    .width(120.dp)
                    .clip(CircleShape)
                    .testTag("meeting-opening-progress"),
                color = palette.primary,
                trackColor = palette.alt,
            )
        }
    }
}

/*
 * Draws the meeting-room entry screen: an elapsed-time clock, the panel shown when asking to join
 * fails, and a step indicator. FailedEntry always draws EntrySteps in its failed state, then adds
 * the notice title, body and action buttons only when coverTellsNotice agrees. Each button sends
 * RoomAct.NoticeAction, carrying the notice and the button's index, back through onAction.
 * EntrySteps turns the step into an index and a list of labels, hands both to EntryStepsTrack, and
 * gives screen readers one spoken summary.
 */
@Composable
private fun EntryClock(progress: EntryProgress, nowMs: Long) {
    // A negative sinceMs means there is no start time, so no clock is drawn.
    if (progress.sinceMs < 0L) return
    val seconds = ((nowMs - progress.sinceMs).coerceAtLeast(0L)) / 1000L
    val elapsed = String.format("%d:%02d", seconds / 60L, seconds % 60L)
    val palette = LocalNotesPalette.current
    NText(
        text = elapsed,
        size = 12,
        mono = true,
        color = palette.ter,
        textAlign = TextAlign.Center,
        modifier = Modifier.testTag("meeting-entry-time"),
    )
}

@Composable
private fun FailedEntry(model: MeetingRoomModel, onAction: (RoomAct) -> Unit) {
    val palette = LocalNotesPalette.current
    EntrySteps(
        step = EntryStep.FAILED,
        platform = model.platform,
        modifier = Modifier.padding(horizontal = 0.dp, vertical = WaTokens.Space.S4),
    )
    val snapshot = model.notice
    // Without a notice, or when coverTellsNotice says the cover does not present it, only the step
    // indicator is shown.
    if (snapshot == null || !coverTellsNotice(model)) return
    val copy = roomNoticeCopy(snapshot.notice, model.platform, snapshot.args)
    NText(
        text = copy.title,
        size = 16,
        color = palette.text,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier.testTag("meeting-entry-failed"),
    )
    copy.body?.let {
        NText(
            text = it,
            size = 13,
            color = palette.ter,
            textAlign = TextAlign.Center,
        )
    }
    Column(
        modifier = Modifier
            .padding(top = WaTokens.Space.S8)
            .widthIn(max = 320.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(WaTokens.Space.S8),
        horizontalAlignment = Alignment.Start,
    ) {
        copy.actions.forEachIndexed { index, action ->
            val onClick = remember(onAction, snapshot, index) {
                { onAction(RoomAct.NoticeAction(snapshot.notice, index)) }
            }
            // The first action is the main one; the rest are secondary.
            val icon = if (index == 0) "refresh" else "mic"
            // Only the first button is primary; every later index is drawn as a secondary button.
            PrimaryButton(
                label = action,
                icon = icon,
                onClick = onClick,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("meeting-entry-action-$index"),
                secondary = index > 0,
                fullWidth = true,
            )
        }
    }
}

/**
 * Returns true only when the entry step is FAILED and the notice is SIN_ANFITRION or RECHAZO; a
 * null entry or a null notice gives false.
 */
fun coverTellsNotice(model: MeetingRoomModel): Boolean = when {
    model.entry?.step != EntryStep.FAILED -> false
    else -> when (model.notice?.notice) {
        RoomNotice.SIN_ANFITRION,
        RoomNotice.RECHAZO,
        -> true
        else -> false
    }
}

@Composable
fun EntrySteps(
    step: EntryStep,
    platform: MeetingPlatform,
    modifier: Modifier = Modifier,
) {
    val palette = LocalNotesPalette.current

    // FAILED shares index 1 with ASK, so a failure stays marked on the ask-to-join step.
    val activeIndex = when (step) {
        EntryStep.OPEN -> 0
        EntryStep.ASK, EntryStep.FAILED -> 1
        EntryStep.ADMIT -> 2
        EntryStep.AUDIO -> 3
    }
    // The Audio label is added only for ZOOM, so other platforms have three labels.
    val labels = listOfNotNull(
        et("Abrir", "Open"),
        et("Pedir entrada", "Ask to join"),
        et("Entrar", "Join"),
        et("Audio", "Audio").takeIf { platform == MeetingPlatform.ZOOM },
    )
    // For example, ADMIT on a three-label platform gives "Step 3 of 3, join". The coerceAtMost
    // keeps the label lookup in range when AUDIO occurs with only three labels.
    val stepText = if (step == EntryStep.FAILED) {
        et("No se pudo pedir la entrada", "Could not ask to join")
    } else {
        et(
            "Paso {0} de {1}, {2}",
            "Step {0} of {1}, {2}",
            activeIndex + 1,
            labels.size,
            labels[activeIndex.coerceAtMost(labels.lastIndex)].lowercase(),
        )
    }
    // clearAndSetSemantics replaces the children's semantics with stepText alone, and the polite
    // live region announces it whenever it changes.
    BoxWithConstraints(
        modifier = modifier
            .widthIn(max = 320.dp)
            .fillMaxWidth()
            .testTag("meeting-entry-steps")
            .clearAndSetSemantics {
                contentDescription = stepText
                liveRegion = LiveRegionMode.Polite
            },
    ) {
        // The BoxWithConstraints scope is passed on, so the track can read the width it is given.
        EntrySteps(labels, step, activeIndex, palette)
    }
}

/*
 * Draws a horizontal stepper for the meeting entry flow: one equal-width column per label, each
 * with a circular marker between two half-connector lines and the label below it. Steps before
 * activeIdx count as done, the step at activeIdx is active, and a FAILED entry step turns that
 * active marker into an error. The available width is measured first so stepLabelsFit can pick the
 * label text size and whether labels stay on one line.
 */
// Lays out the entry step labels with their progress markers and a pulsing indicator on the active step.
@Composable
private fun EntrySteps(
    steps: List<String>,
    currentStep: EntryStep,
    activeIdx: Int,
    p: NotesPalette,
) {
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // maxWidth is the full row width from BoxWithConstraints, so the fit decision is made once
        // for all labels and every label shares the same size and line mode.
        val fit = stepLabelsFit(steps, maxWidth)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            val reducedMotion = LocalReducedMotion.current
            // The pulse only animates when motion is allowed and the entry has not failed.
            val pulse = if (!reducedMotion && currentStep != EntryStep.FAILED) {
                // The alpha runs from 1 to 0.55 over 900 ms and reverses, so the active dot fades
                // out and back every 1.8 s; reading the delegated value here recomposes on each
                // frame.
                val infinite by rememberInfiniteTransition(label = "entry-step").animateFloat(
                    initialValue = 1f,
                    targetValue = 0.55f,
                    animationSpec = infiniteRepeatable(
                        animation = tween(900),
                        repeatMode = RepeatMode.Reverse,
                    ),
                    label = "entry-step-pulse",
                )
                infinite
            } else {
                // A constant full alpha keeps the active dot solid when the pulse is off.
                1f
            }
            // Each column has weight 1f, so with 4 steps every column gets a quarter of the width,
            // whatever the label length.
            steps.forEachIndexed { i, label ->
                val isActive = i == activeIdx
                // If activeIdx equals steps.size, every step is done and none is active; a
                // negative activeIdx leaves every step pending.
                val isDone = i < activeIdx
                // Only the active step can show an error; steps already done keep their check mark
                // even after a failure.
                val isError = currentStep == EntryStep.FAILED && isActive
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(WaTokens.Space.s6),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(22.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The left and right connectors both have weight 1f, so the 22 dp marker
                        // stays centred in its column and the halves of neighbouring columns meet
                        // in one continuous line.
                        Box(
                            Modifier
                                .weight(1f)
                                .height(2.dp)
                                .background(
                                    when {
                                        // The first step has nothing to its left, so its left
                                        // half-line is hidden; the last step's right half is
                                        // hidden the same way.
                                        i == 0 -> Color.Transparent
                                        // The left half of step i and the right half of step i-1
                                        // both light up once activeIdx reaches i. For example,
                                        // with activeIdx 2 the lines are coloured up to the left
                                        // of the third marker, and everything to its right stays
                                        // edge-coloured.
                                        i <= activeIdx -> p.primary
                                        else -> p.edge
                                    },
                                ),
                        )
                        Box(
                            Modifier
                                .size(22.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        isError -> p.err
                                        isDone -> p.primary
                                        else -> p.canvas
                                    },
                                )
                                .border(
                                    2.dp,
                                    when {
                                        isError -> p.err
                                        // The active marker keeps a primary ring with a canvas
                                        // fill, so the pulsing dot inside shows against the
                                        // background.
                                        isDone || isActive -> p.primary
                                        else -> p.ter
                                    },
                                    CircleShape,
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // Pending steps fall through every branch and show an empty ring.
                            when {
                                isError -> Symbol("close", 14, p.onPrimary)
                                isDone -> Symbol("check", 14, p.onPrimary)
                                // The pulse is applied through graphicsLayer alpha, so only the
                                // dot's opacity changes and its size and layout stay fixed.
                                isActive -> Box(
                                    Modifier
                                        .size(10.dp)
                                        .graphicsLayer { alpha = pulse }
                                        .clip(CircleShape)
                                        .background(p.primary),
                                )
                            }
                        }
                        Box(
                            Modifier
                                .weight(1f)
                                .height(2.dp)
                                .background(
                                    when {
                                        i == steps.lastIndex -> Color.Transparent
                                        // A strict less-than here pairs with the
                                        // less-than-or-equal on the left half, so the active
                                        // step's outgoing line stays unlit.
                                        i < activeIdx -> p.primary
                                        else -> p.edge
                                    },
                                ),
                        )
                    }
                    // Unbounded wrapContentWidth in one-line mode lets a label measure wider than
                    // its column and stay centred instead of wrapping; otherwise it wraps to at
                    // most two lines within the column.
                    NText(
                        label,
                        size = fit.size,
                        color = when {
                            isError -> p.err
                            isDone || isActive -> p.text
                            else -> p.ter
                        },
                        weight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
                        maxLines = if (fit.oneLine) 1 else 2,
                        textAlign = TextAlign.Center,
                        modifier = if (fit.oneLine) Modifier.wrapContentWidth(unbounded = true) else Modifier,
                    )
                }
            }
        }
    }
}

/*
 * Compose pieces for the meeting room's flow states: a name pill, a permission cover and a
 * left-the-meeting cover, plus a font-size picker for step labels. Each piece reads its colors
 * from LocalNotesPalette.current and passes Spanish and English text to et. Both covers put
 * BrandRing and then their text inside CenteredCover. stepLabelsFit measures every label at each
 * candidate size and returns the first size that passes both width checks.
 */
/**
 * The flow-state covers. Each answers its state in words.
 */

/** "Entras como {0}" — who the user is joining as. */
@Composable
fun EntryName(name: String) {
    val p = LocalNotesPalette.current
    // Clipping comes before background, so the tint is drawn as a circle-clipped pill and the
    // padding sits inside the tinted area.
    Row(
        Modifier.clip(CircleShape).background(p.tint)
            .padding(horizontal = WaTokens.Space.S12, vertical = WaTokens.Space.S4)
            .testTag("meeting-entry-name"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S6),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Symbol("person", size = 16, color = p.primary)
        // maxLines = 1 keeps a long name on one line inside the pill.
        NText(
            et("Entras como {0}", "Joining as {0}", name),
            size = 13,
            color = p.text,
            maxLines = 1
        )
    }
}

/** Microphone or camera not granted yet — the reason it is needed. */
@Composable
fun PermissionCover() {
    val p = LocalNotesPalette.current
    // The test tag is passed to CenteredCover, so tests find the whole cover rather than its text.
    CenteredCover(Modifier.testTag("meeting-permission")) {
        BrandRing()
        NText(
            et(
                "Permite el micrófono y la cámara",
                "Allow the microphone and the camera"
            ),
            size = 16,
            color = p.text,
            weight = FontWeight.SemiBold,
            align = TextAlign.Center
        )
        NText(
            et(
                "Son para que te oigan y te vean en la reunión. " +
                    "Sin micrófono se graba solo a los demás.",
                "They let the meeting hear and see you. " +
                    "Without the microphone only the others are recorded."
            ),
            size = 13,
            color = p.ter,
            align = TextAlign.Center
        )
    }
}

/** Left the meeting — notes that the recording is kept, if there is one. */
@Composable
fun OutCover(model: MeetingRoomModel) {
    val p = LocalNotesPalette.current
    CenteredCover(Modifier.testTag("meeting-out")) {
        BrandRing()
        // The sentence appears only when model.hasRecording is true; otherwise the cover shows the
        // brand ring alone.
        if (model.hasRecording) {
            NText(
                et(
                    "Lo grabado está a salvo en este teléfono.",
                    "What was recorded is safe on this phone."
                ),
                size = 14,
                color = p.sec,
                weight = FontWeight.Medium,
                align = TextAlign.Center
            )
        }
    }
}

/**
 * Picks the first font size (12 sp, then 11 sp) at which the step labels fit
 * their equal shares of [width]; falls back to 11 sp marked as not fitting.
 */
@Composable
private fun stepLabelsFit(labels: List<String>, width: Dp): StepLabelsFit {
    val measurer = rememberTextMeasurer()
    val density = LocalDensity.current
    // Each label gets an equal share of the width in pixels; for example, 300 dp and three labels
    // give 100 dp per segment.
    val segment = with(density) { (width / labels.size).toPx() }
    val gap = with(density) { WaTokens.Space.S6.toPx() }
    // Sizes are tried from largest to smallest, so the result is the biggest size that passes.
    for (sizeSp in listOf(12, 11)) {
        val widths = labels.map {
            measurer.measure(
                it,
                TextStyle(
                    fontSize = sizeSp.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = SkinSans
                ),
                softWrap = false,
                maxLines = 1
            ).size.width
        }
        // The first and last labels must each fit inside one segment, or this size is skipped.
        if (widths.first() > segment || widths.last() > segment) continue
        // For each pair of neighbours, half their combined width plus the gap must fit one
        // segment; for example, 80 px and 100 px with a 15 px gap need 105 px, which fits a 120 px
        // segment.
        if (widths.zipWithNext().all { (a, b) -> (a + b) / 2f + gap <= segment }) {
            return StepLabelsFit(size = sizeSp, oneLine = true)
        }
    }
    // If no size passes, 11 sp is still returned, with fits set to false so callers can tell.
    return StepLabelsFit(size = 11, oneLine = false)
}

/*
 * Renders the passcode card of a meeting room as a Compose row: a key symbol, two lines of text
 * and a copy button. Colors come from the current notes palette. The button does not copy anything
 * itself. It reports RoomAct.CopyPasscode through the caller's act callback, so the caller decides
 * what copying means.
 */
/**
 * Fixed height passed to the copy button.
 */
private const val MeetingButtonHeight = 40

/** A card that shows a meeting's passcode with a button to copy it. */
@Composable
fun PasscodeCard(code: String, platform: MeetingPlatform, act: (RoomAct) -> Unit, modifier: Modifier = Modifier) {
    val np = LocalNotesPalette.current
    // The caller's modifier comes first, so its settings sit outside the card's own styling.
    // Elevation is applied before the clip so the shadow is not clipped away. The background comes
    // after the clip so it fills the rounded shape, and the padding comes after the background so
    // the padded area is colored too.
    Row(
        modifier
            .fillMaxWidth()
            .waElevation(
                WaTokens.Elevation.popover,
                Radius.row,
                np.dark,
            ).clip(Radius.row)
            .background(np.raised)
            .padding(start = WaTokens.Space.s12, end = WaTokens.Space.s8, top = 10.dp, bottom = 10.dp)
            .testTag("meeting-passcode"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Symbol("key", size = 20, color = np.primary)
        // weight(1f) gives the text column all the width left over, which keeps the button at the
        // end of the row.
        Column(Modifier.weight(1f)) {
            NText(
                et("Código de acceso: {0}", "Passcode: {0}", code),
                sizeSp = 14,
                color = np.text,
                weight = FontWeight.SemiBold,
            )
            // The placeholder in this line is filled with platformName(platform), not with the
            // code.
            NText(
                et(
                    "Venía en tu invitación. {0} te lo va a pedir.",
                    "It came in your invitation. {0} will ask for it.",
                    platformName(platform),
                ),
                sizeSp = 12,
                color = np.sec,
            )
        }
        // remember(act) keeps one click lambda while act stays the same, so recomposition does not
        // hand the button a new lambda. A new act builds a new one.
        PrimaryButton(
            et("Copiar", "Copy"),
            null,
            remember(act) { { act(RoomAct.CopyPasscode) } },
            Modifier.testTag("meeting-passcode-copy"),
            MeetingButtonHeight,
            true,
        )
    }
}

/*
 * Two composables lay out parts of the meeting room: a header strip for an open side panel, and a
 * column of chips above conversation turns. Both take colours from LocalNotesPalette and report
 * user actions only through the act callback as RoomAct values, so the caller owns all state. The
 * strip's close icon sends RoomAct.Panel(null), so closing relies on the caller treating null as
 * no panel.
 */
/** Header strip for an open side panel (chat or people), with a way back to the call. */
@Composable
fun PanelStrip(panel: PageControl, act: (RoomAct) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalNotesPalette.current
    Row(
        modifier.fillMaxWidth().heightIn(min = 46.dp).background(c.surface)
            .padding(start = 14.dp, end = WaTokens.Space.S4).testTag("meeting-panel"),
        horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S8),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Any panel other than CHAT gets the people title, so a new PageControl value would show
        // it too unless this branch changes.
        val title = if (panel == PageControl.CHAT) {
            et("Chat de la reunión", "Meeting chat")
        } else {
            et("Personas en la reunión", "People in the meeting")
        }
        // weight(1f) gives the title the width left after the button and icon, and maxLines = 1
        // keeps the strip to one row near its 46dp minimum height.
        NText(title, 14, color = c.text, weight = FontWeight.SemiBold, modifier = Modifier.weight(1f), maxLines = 1)
        // The copy-notice button appears only on the chat panel and sends RoomAct.CopyWarning.
        if (panel == PageControl.CHAT) {
            PrimaryButton(
                et("Copiar aviso", "Copy notice"),
                "campaign",
                { act(RoomAct.CopyWarning) },
                Modifier.testTag("meeting-warn-copy"),
                36,
                true,
            )
        }
        TouchIcon(
            "close",
            et("Volver a la llamada", "Back to the call"),
            Modifier.testTag("meeting-panel-close"),
            c.text,
            onClick = { act(RoomAct.Panel(null)) },
        )
    }
}

/** The text side: optional chips up top, turns filling the rest below. */
@Composable
fun TextSide(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    chips: Boolean = true,
    centerChips: Boolean = false,
) {
    val c = LocalNotesPalette.current
    Column(modifier.fillMaxWidth().background(c.canvas), horizontalAlignment = Alignment.Start) {
        // The top padding is used only when chips are shown; centerChips is passed on to RoomChips
        // unchanged.
        if (chips) RoomChips(model, act, Modifier.padding(top = WaTokens.Space.S6), centerChips)
        // weight(1f) gives the turns all height left below the chips; with chips = false they fill
        // the whole column.
        RoomTurns(model, act, Modifier.weight(1f))
    }
}


/*
 * Draws the meeting room's top bar as three slots: a left control, a centred platform title with a
 * live status line, and a right control. Each slot is chosen from the model's stage, its entry
 * step and whether live capture is running. Taps are not acted on here; each control only sends a
 * RoomAct to act.
 */

/** Header of the room. */
@Composable
fun RoomHeader(
    model: MeetingRoomModel,
    act: (RoomAct) -> Unit,
    modifier: Modifier = Modifier,
    leave: Boolean = true,
    more: (() -> Unit)? = null,
) {
    val p = LocalNotesPalette.current
    val before = model.stage in BEFORE
    // True only when the stage is INSIDE and entry is non-null with step AUDIO; a null entry
    // yields false. Since INSIDE is not in BEFORE, this never overlaps with before.
    val audioStep = model.stage == RoomStage.INSIDE && model.entry?.step == EntryStep.AUDIO
    // The OUT stage shows a fixed status text; every other stage derives it from the live state
    // through meetingTruth.
    val title = if (model.stage == RoomStage.OUT) {
        et("Fuera de la reunión", "Out of the meeting")
    } else {
        meetingTruth(model.live)
    }
    Row(
        modifier
            .fillMaxWidth()
            // The background also covers the status bar area.
            .background(p.canvas)
            .statusBarsPadding()
            // A floor, never a height: a font that renders taller still fits.
            .heightIn(min = 58.dp)
            .padding(start = WaTokens.Space.s4, end = WaTokens.Space.s4, top = WaTokens.Space.s8)
            .testTag("meeting-header"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Left edge: close before entering, leave at the audio step, minimize otherwise.
        when {
            before -> TouchIcon("close", et("Cerrar", "Close"), modifier = Modifier.testTag("meeting-close"), tint = p.text) {
                act(RoomAct.Close)
            }

            // Same icon, tag and action as the branch above, but the spoken label says leaving,
            // since the user is already in the meeting.
            audioStep -> TouchIcon("close", et("Salir de la reunión", "Leave the meeting"), modifier = Modifier.testTag("meeting-close"), tint = p.text) {
                act(RoomAct.Close)
            }

            // A fixed 48 dp blank holds the left slot when no control is shown.
            model.stage == RoomStage.OUT -> Spacer(Modifier.size(48.dp))
            else -> TouchIcon("keyboard_arrow_down", et("Minimizar", "Minimize"), modifier = Modifier.testTag("meeting-minimize"), tint = p.text) {
                act(RoomAct.Minimize)
            }
        }
        // Meeting title and the live status line.
        Column(
            Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            NText(et("Reunión de {0}", "{0} meeting", platformName(model.platform)), size = 15, color = p.text, weight = FontWeight.SemiBold, maxLines = 1)
            // Merged semantics with a polite live region let accessibility services announce the
            // dot and text together when they change, without interrupting current speech.
            Row(
                Modifier
                    .semantics(mergeDescendants = true) { liveRegion = LiveRegionMode.Polite }
                    .testTag("meeting-truth"),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                // The dot goes dark once the stage is OUT, even if live.capturing is still true.
                RecDot(on = model.live.capturing && model.stage != RoomStage.OUT)
                TruthLine(title)
            }
        }
        // Right edge: while in the call it leads out; outside, what is there.
        when {
            // Needs all three: leave allowed, an in-call stage, and not the audio step. At the
            // audio step the left icon already leaves, so this slot falls through to more or the
            // blank.
            leave && model.stage.inCall && !audioStep -> DangerButton(
                et("Salir", "Leave"),
                description = et("Salir de la reunión", "Leave the meeting"),
                modifier = Modifier.testTag("meeting-leave"),
                height = 36.dp,
            ) { act(if (model.live.capturing) RoomAct.Open(RoomSheet.CONFIRM_LEAVE) else RoomAct.Leave) }
            more != null -> TouchIcon("more_horiz", et("Más", "More"), modifier = Modifier.testTag("meeting-more"), tint = p.text, onClick = more)
            else -> Spacer(Modifier.size(48.dp))
        }
    }
}

/*
 * Renders part of the meeting room screen: a tappable "Ask your AI" pill and a scrolling column of
 * transcript turns, followed by an optional live caption row and the room notes. RoomTurns reads
 * everything from MeetingRoomModel, including the turns, options.targetCode, the original flag,
 * the live line and its translation, the stage, captions and the paused state. It only forwards
 * act to RoomNotes. Scrolling is keyed to the turn count, so each new final turn moves the view to
 * the bottom.
 */
// This file holds one section of the meeting room screen's composables: the
// "Ask your AI" chip and the scrollable list of room turns.
// Members used here but declared in other sections of the same class:
//   fun repeatsLastTurn(turns: List<RoomTurn>, line: String): Boolean
//   fun speakerIcon(model: MeetingRoomModel, micLouder: Boolean): String
//   @Composable fun micLouder(model: MeetingRoomModel): Boolean
//   @Composable private fun Turn(speaker: String, translated: String?, at: String?, color: Color, original: String?)
//   @Composable fun RoomNotes(model: MeetingRoomModel, act: (RoomAct) -> Unit, title: String? = null, modifier: Modifier = Modifier)
@Composable
private fun AskChip(onClick: () -> Unit) {
    val p = LocalNotesPalette.current
    // One string serves both as the visible pill text and as the click label that accessibility
    // services announce.
    val orbLabel = et("Preg\u00fantale a tu IA", "Ask your AI")
    // Taller hit area of 40 around the pill's 32.
    Box(
        Modifier
            .height(40.dp)
            .clickable(onClickLabel = orbLabel, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Clip and border use the same rounded shape, so the raised background stays inside the
        // drawn outline.
        Row(
            Modifier
                .height(32.dp)
                .clip(RoundedCornerShape(WaTokens.Radius.R12))
                .background(p.raised)
                .border(1.dp, p.edge, RoundedCornerShape(WaTokens.Radius.R12))
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(WaTokens.Space.S6),
        ) {
            Orb(16)
            NText(orbLabel, 13, p.sec, FontWeight.Medium, max = 1)
        }
    }
}

@Composable
fun RoomTurns(model: MeetingRoomModel, act: (RoomAct) -> Unit, modifier: Modifier = Modifier) {
    val p = LocalNotesPalette.current
    // Pin to the latest turn whenever the turn count changes.
    val scroll = rememberScrollState()
    // Keyed on size alone, so edits to an existing turn's text never rescroll. scrollTo jumps
    // straight to the position without animation.
    LaunchedEffect(model.turns.size) { scroll.scrollTo(scroll.maxValue) }
    Column(
        modifier
            .fillMaxWidth()
            .verticalScroll(scroll)
            .padding(start = 16.dp, end = 16.dp, top = WaTokens.Space.S6, bottom = 10.dp)
            .testTag("meeting-turns"),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Translating -> translation primary + original beneath; native -> one block.
        val targetCode = model.options.targetCode
        // True whenever any target language is set, even if some turns have no translation yet;
        // the elvis fallback below then shows their source text.
        val translating = targetCode != null
        for (r in model.turns) {
            // Example: with a target set and original on, translated "Hello" over text "Hola"
            // shows "Hello" with "Hola" beneath. With translated null, "Hola" is shown alone, and
            // the beneath slot is null so the text is never duplicated.
            Turn(
                if (r.mine) "mic" else "groups",
                (if (translating) r.translated?.takeIf { it.isNotBlank() } else null) ?: r.text,
                r.at,
                p.text,
                if (translating && model.original && !r.translated.isNullOrBlank()) r.text else null,
            )
        }
        // Copied to a local so the isNullOrBlank check smart-casts it to a non-null String for
        // repeatsLastTurn and Turn.
        val live = model.liveLine
        // Suppress the live line once its utterance is already the newest final row (the same-line /
        // repeat guard); hidden while paused.
        if (model.stage == RoomStage.INSIDE && model.captions && !live.isNullOrBlank() &&
            !model.live.paused && !repeatsLastTurn(model.turns, live)
        ) {
            // The live row has no timestamp and uses the tertiary colour, which sets it apart from
            // the final turns drawn in p.text. Its icon comes from speakerIcon, based on whether
            // the mic is currently louder.
            Turn(
                speakerIcon(model, micLouder(model)),
                (if (translating) model.liveTranslated else null) ?: live,
                null,
                p.ter,
                if (translating && model.original && !model.liveTranslated.isNullOrBlank()) live else null,
            )
        }
        // Notes sit inside the scroll frame.
        RoomNotes(model, act)
    }
}
