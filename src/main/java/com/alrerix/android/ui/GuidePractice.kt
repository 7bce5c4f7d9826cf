/*
 * Supplies the pieces a guide practice screen is built from: saved progress for a scene, a
 * highlight ring drawn over the control being taught, and a scrolling layout for the step text and
 * its live stage. rememberPractice keeps the progress count in saveable state and reports upward
 * once when a scene first becomes done. Modifier.cue draws the ring over content already drawn.
 * PracticeLayout measures its children against the height left after padding, not against the
 * scroll's unbounded height.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.layout.SubcomposeLayout
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.height
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.res.stringResource
import com.alrerix.android.R
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.combinedClickable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.alrerix.android.overlay.BubbleFan
import com.alrerix.android.overlay.BubbleFigure
import com.alrerix.android.overlay.BubbleSide
import com.alrerix.android.overlay.FanModel
import com.alrerix.android.overlay.FigureState
import com.alrerix.android.overlay.OverlayPrefs
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.platform.LocalConfiguration
import com.alrerix.android.overlay.DictationPill
import com.alrerix.android.overlay.languageLabel
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import com.alrerix.android.overlay.BUBBLE_LANGUAGES
import com.alrerix.android.overlay.FanPage
import androidx.compose.runtime.MutableState
import android.media.MediaPlayer
import android.widget.Toast
import androidx.compose.runtime.DisposableEffect
import com.alrerix.android.diagnostics.TechLog
import com.alrerix.android.overlay.ReadingState
import com.alrerix.android.overlay.ReaderPill
import com.alrerix.android.overlay.ResultModel
import com.alrerix.android.overlay.ResultPanel

// Practice state for a guide scene. The count survives recreation and starts
// full when the scene is already done.
@Composable
fun rememberPractice(
    scene: GuideScene,
    count: Int,
    done: Boolean,
    practiced: (GuideScene) -> Unit,
): Practice {
    // Keyed on scene, so moving to another scene starts a fresh count; a scene already done starts
    // at count, e.g. 3 of 3.
    val state = rememberSaveable(scene) { mutableIntStateOf(if (done) count else 0) }
    // The count lives in the saveable state, so rebuilding Practice when count changes keeps the
    // progress made so far.
    val practice = remember(scene.ordinal, count) { Practice(count, state) }
    // Only the transition to done reports upward, so a step completed on a
    // previous visit is not re-marked.
    LaunchedEffect(practice.done) {
        if (practice.done && !done) practiced(scene)
    }
    return practice
}

private val MinStage = 280.dp

/**
 * The ring a practice screen draws around the control it points at.
 * Static under reduced motion; otherwise it pulses.
 */
@Composable
fun Modifier.cue(on: Boolean, shape: Shape = Radius.row): Modifier {
    // Calling this with on false skips the transition, so each time the ring reappears its pulse
    // starts again from 0.35.
    if (!on) return this
    val c = LocalNotesPalette.current
    val moving = !LocalReducedMotion.current
    // Kept as a State and read only inside the draw block, so each animation frame redraws without
    // recomposing. Each leg takes 900 ms and the reverse mode returns, so one full pulse lasts 1.8
    // s.
    val alpha: State<Float> = if (moving) {
        rememberInfiniteTransition(label = "cue").animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "cue-ring",
        )
    } else {
        // A constant full alpha behind the same State type lets the drawing code take one path in
        // both modes.
        remember { mutableFloatStateOf(1f) }
    }
    return drawWithContent {
        // Drawing after the content puts the ring on top of the control.
        drawContent()
        // At density 2.5 this is 5 px, so the inset below is 2.5 px on each side.
        val width = 2.dp.toPx()
        // A stroke is centered on the outline: inset by half so it sits
        // fully inside the frame of the control it points at.
        inset(width / 2, width / 2) {
            drawOutline(
                outline = shape.createOutline(size, layoutDirection, this),
                color = c.primary.copy(alpha = alpha.value),
                style = Stroke(width = width),
            )
        }
    }
}

/**
 * Lays out a practice step and its live stage in one vertically
 * scrolling subcompose layout, measured against the available height.
 */
@Composable
fun PracticeLayout(
    title: String,
    body: String,
    steps: List<String>,
    practice: Practice,
    done: String,
    where: String,
    stage: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    val c = LocalNotesPalette.current
    // The padding applies outside the constraints scope, so maxHeight is the height left after the
    // 8 dp top and bottom padding.
    BoxWithConstraints(Modifier.fillMaxSize().padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 8.dp)) {
        // verticalScroll gives its content unbounded height, so the bounded maxHeight from the
        // enclosing box is passed in for measuring.
        SubcomposeLayout(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) { outer ->
            measurePracticeLayout(maxHeight, steps, practice, done, where, title, body, c, stage, outer)
        }
    }
}

/*
 * Lays out a practice guide screen in a single measure pass. First a head block (a title marked as
 * a heading, a subtitle and the step list) is subcomposed and measured. Its height then decides
 * how tall the caller's stage content can be in the card below it. The head must be measured first
 * because the stage size depends on it.
 */
/**
 * This floor wins on short screens, so the whole layout grows taller than the given height instead
 * of shrinking the stage.
 */

/**
 * Measures the head (title, subtitle and steps) at its natural height and gives the stage
 * the rest of [height] below it, but never less than [MinStage].
 */
private fun SubcomposeMeasureScope.measurePracticeLayout(
    height: Dp,
    list: List<String>,
    practice: Practice,
    s: String,
    s1: String,
    s2: String,
    s3: String,
    palette: NotesPalette,
    function: @Composable BoxWithConstraintsScope.() -> Unit,
    constraints: Constraints,
): MeasureResult {
    val headMeasurables =
        subcompose("head") {
            Column(
                horizontalAlignment = Alignment.Start,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Column(
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    NText(
                        s2,
                        20,
                        weight = FontWeight.SemiBold,
                        mod = Modifier.semantics { heading() },
                    )
                    NText(s3, 14, color = palette.sec)
                }
                PracticeStep(list, practice, s, s1)
            }
        }
    val headPlaceables =
        headMeasurables.map {
            // An unbounded max height lets the head take its natural height whatever height limit
            // comes in.
            it.measure(constraints.copy(minHeight = 0, maxHeight = Int.MAX_VALUE))
        }
    // If the head produces no placeables, its height is 0 and the stage starts right after the
    // gap.
    val headHeight = headPlaceables.maxOfOrNull(Placeable::height) ?: 0
    val gap = 12.dp.roundToPx()
    // For example, at density 1 with height 800dp, a 300px head and a 12px gap, the stage is
    // 488px; with a 600px head the result would be 188px, so it becomes 280px.
    val stageHeight = maxOf(MinStage.roundToPx(), height.roundToPx() - headHeight - gap)
    val stageMeasurables =
        subcompose("stage") {
            BoxWithConstraints(
                Modifier.fillMaxSize()
                    .clip(Radius.card)
                    .background(palette.surface)
                    .border(1.dp, palette.edge, Radius.card)
                    .testTag("guide-stage"),
                content = function,
            )
        }
    val stagePlaceables =
        stageMeasurables.map {
            // Fixed constraints make fillMaxSize fill exactly this box, and BoxWithConstraints
            // passes these bounds on to function.
            it.measure(Constraints.fixed(constraints.maxWidth, stageHeight))
        }
    // The width is always maxWidth, and the height can exceed height when MinStage applies.
    return layout(constraints.maxWidth, headHeight + gap + stageHeight) {
        headPlaceables.forEach { it.place(0, 0) }
        // The stage is placed below the head and the gap, at the same left edge.
        stagePlaceables.forEach { it.place(0, headHeight + gap) }
    }
}

/*
 * Renders one step of a guided practice in Compose, branching on Practice.done between a completed
 * view and a numbered in-progress view, with all colors taken from the current LocalNotesPalette.
 */
// Draws a single practice step: either the finished state with a check mark and the location,
// or the pending state with the step number and the step text.
@Composable
private fun PracticeStep(steps: List<String>, practice: Practice, done: String, where: String) {
    val p = LocalNotesPalette.current
    if (practice.done) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp),
            modifier = Modifier.testTag("guide-practice-done")) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Symbol("check_circle", 20, p.ok)
                // weight(1f) gives the text the width left after the icon, so long text wraps
                // beside it.
                NText(done, 14, modifier = Modifier.weight(1f))
            }
            // The 30.dp start indent equals the 20 passed to Symbol plus the 10.dp row spacing,
            // lining this line up under the done text.
            NText("${stringResource(R.string.guide_where)}: $where", 12, color = p.ter,
                modifier = Modifier.padding(start = 30.dp))
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp),
            modifier = Modifier.testTag("guide-practice-step")) {
            // The 24.dp minimum keeps a circle for one digit, while the horizontal padding lets
            // the badge widen for numbers like 10.
            Box(Modifier.sizeIn(minWidth = 24.dp, minHeight = 24.dp).clip(CircleShape).background(p.primary).padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center) {
                // practice.at is zero-based, so at = 0 shows 1.
                NText("${practice.at + 1}", 12, color = p.onPrimary, weight = FontWeight.SemiBold)
            }
            Column(Modifier.weight(1f)) {
                // With at = 2 and five steps, the format arguments are 3 and 5.
                NText(stringResource(R.string.guide_progress, practice.at + 1, steps.size), 11, color = p.ter, weight = FontWeight.Medium)
                // practice.at must lie in 0 until steps.size, or this index throws
                // IndexOutOfBoundsException.
                NText(steps[practice.at], 14, weight = FontWeight.Medium)
            }
        }
    }
}

/*
 * Two small Compose pieces colored from LocalNotesPalette: a one-row header bar, and a chat bubble
 * whose side and fill depend on whether the line is the user's own.
 */
/** A header bar with an icon, a title, an optional subtitle and optional trailing content. */
@Composable
fun StageBar(icon: String, title: String, sub: String? = null, trailing: (@Composable () -> Unit)? = null) {
    val p = LocalNotesPalette.current
    Row(
        Modifier.fillMaxWidth().background(p.raised).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Symbol(icon, 20, p.sec)
        // Weight 1f gives the text column all width left after the icon and trailing content,
        // pinning the trailing slot to the end.
        Column(Modifier.weight(1f)) {
            NText(title, 14, weight = FontWeight.SemiBold, maxLines = 1)
            // With a null subtitle the column holds only the title.
            if (sub != null) NText(sub, 12, color = p.ter, maxLines = 1)
        }
        trailing?.invoke()
    }
}

/** A chat line, aligned to the end when [mine]. */
@Composable
fun ChatLine(text: String, mine: Boolean) {
    val p = LocalNotesPalette.current
    Box(Modifier.fillMaxWidth(), contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart) {
        NText(
            text,
            14,
            modifier = Modifier
                .fillMaxWidth(0.82f)
                .wrapContentWidth(if (mine) Alignment.End else Alignment.Start)
                .clip(Radius.row)
                .background(if (mine) p.tint else p.raised)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * A mail being written, as the bubble lessons' stage: a header bar with the subject, the
 * addressee line and a rule, then [content] as the body. The body keeps 72 dp clear at the bottom
 * so the bubble in the stage's corner never covers its text.
 */
@Composable
fun StageMail(to: String, subject: String, content: @Composable ColumnScope.() -> Unit) {
    val p = LocalNotesPalette.current
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).testTag("guide-mail")) {
        StageBar("mail", subject)
        NText(to, 13, color = p.sec, maxLines = 1, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
        Box(Modifier.fillMaxWidth().height(1.dp).background(p.edge))
        Column(
            Modifier.fillMaxWidth().padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 72.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}

/*
 * Provides two text composables for guide screens: a full-width row that shows its selected tint
 * and responds only to a long-press, and a line revealed one word at a time. Both take colors from
 * LocalNotesPalette and draw through NText.
 */
/** Text row that selects on long-press; a plain tap does nothing. */
@Composable
fun HoldToSelect(text: String, selected: Boolean, showCue: Boolean, size: Int = 14, onSelect: () -> Unit) {
    val p = LocalNotesPalette.current
    val row = Modifier.fillMaxWidth().cue(showCue).clip(Radius.row)
        .background(if (selected) p.tint2 else Color.Transparent)
    val rowModifier = row
        .combinedClickable(onLongClickLabel = stringResource(R.string.guide_hold_select), onLongClick = onSelect, onClick = {})
        .padding(horizontal = 6.dp, vertical = 4.dp)
        .testTag("guide-hold-text")
    NText(text, size = size, modifier = rowModifier)
}

/** Word-by-word typing reveal of a line. */
@Composable
fun Typed(text: String, size: Int = 14, color: Color = LocalNotesPalette.current.text) {
    // Splitting on single spaces keeps empty entries for repeated spaces, so joinToString rebuilds
    // the original spacing.
    val words = remember(text) { text.split(' ') }
    // Reduce Motion: reveal the whole line at once (no 70ms word-by-word stagger) — the static final state.
    val reducedMotion = LocalReducedMotion.current
    // Starting at 1 shows the first word at once; with reduced motion, starting at words.size
    // means the loop below never runs.
    var shown by remember(text) { mutableIntStateOf(if (reducedMotion) words.size else 1) }
    // Keyed on text, so new text restarts the reveal alongside the reset count. For "a b c", the
    // words show at 0, 70 and 140 ms.
    LaunchedEffect(text) {
        while (shown < words.size) { delay(70); shown += 1 }
    }
    NText(words.take(shown).joinToString(" "), size = size, color = color)
}

/*
 * Builds the guide's practice stage from the overlay's own pieces: a tappable bubble and the fan
 * menu above it. StageBubble reads the user's bubble variant from OverlayPrefs and hands taps and
 * long presses to the caller. StageMenu sizes BubbleFan from its box constraints and shares one
 * scroll state with it. Both take their motion setting from LocalReducedMotion and carry test
 * tags.
 */
/**
 * Draws a 56 dp bubble whose cue modifier and click area both follow the circle shape, so presses
 * outside the circle are not taken.
 */
@Composable
fun StageBubble(
    state: FigureState,
    cue: Boolean,
    onTap: () -> Unit,
    onHold: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // The prefs flow is remembered so it is fetched once rather than on every recomposition, and
    // collectAsState redraws the figure when the variant changes.
    val prefs by remember { OverlayPrefs.bubble(context) }.collectAsState()
    Box(
        modifier = modifier
            .size(56.dp)
            .cue(cue, CircleShape)
            .clip(CircleShape)
            .combinedClickable(
                onClickLabel = stringResource(R.string.guide_tap_bubble),
                onClick = onTap,
                onLongClickLabel = stringResource(R.string.guide_hold_bubble),
                onLongClick = onHold,
            )
            .testTag("guide-bubble"),
        contentAlignment = Alignment.Center,
    ) {
        // The last argument is the negation of LocalReducedMotion, so the figure is drawn facing
        // right at scale 1.
        BubbleFigure(prefs.variant, state, 1f, BubbleSide.RIGHT, !LocalReducedMotion.current)
    }
}

/** The guide's menu: the overlay's [BubbleFan] placed above the bubble position.
 *  When [actions] is set, the fan keeps scrolled to its end as its content grows. */
@Composable
fun BoxWithConstraintsScope.StageMenu(
    model: FanModel,
    onAction: (String) -> Unit,
    onPrompt: (String?) -> Unit = {},
    onOutput: (String?) -> Unit = {},
    actions: Boolean = false,
) {
    // Subtracts 84 dp and floors the result at 160, so a 600 dp box gives 516 and a 200 dp box
    // gives 160 instead of 116.
    val availableHeight = (maxHeight - 84.dp).value.toInt().coerceAtLeast(160)
    // Width is truncated to whole dp less 4, so a 360 dp box gives 356.
    val availableWidth = maxWidth.value.toInt() - 4
    val scroll = rememberScrollState()
    if (actions) {
        // The effect is keyed on maxValue, so whenever the content grows it restarts and jumps to
        // the new end.
        LaunchedEffect(scroll.maxValue) {
            scroll.scrollTo(scroll.maxValue)
        }
    }
    // The box is anchored at the bottom end and lifted 60 dp, which places the fan above the
    // bubble's position.
    Box(
        modifier = Modifier
            .align(Alignment.BottomEnd)
            .padding(bottom = 60.dp)
            .testTag("guide-menu"),
        contentAlignment = Alignment.TopStart,
    ) {
        BubbleFan(
            model = model,
            side = BubbleSide.RIGHT,
            reduced = LocalReducedMotion.current,
            maxHeightDp = availableHeight,
            onAction = onAction,
            onPrompt = onPrompt,
            onOutput = onOutput,
            screenWidthDp = availableWidth,
            scroll = scroll,
        )
    }
}

/*
 * Compose UI for a guided practice step. StageTake keeps one counter of revealed words, keyed to
 * the phrase. A timed coroutine raises that counter. The text bubble, the cue highlight and the
 * DictationPill arguments are all derived from it. Two helpers read the device's first locale to
 * pick the other guide language and to format a language label.
 */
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
            Modifier.cue(heard.intValue == words.size, Radius.pill),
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

/*
 * Two Compose lessons let the user practise bubble actions against a mock email stage. Each lesson
 * builds its step texts and keeps progress in the object from rememberPractice. It also holds a
 * nullable FanPage state for the open fan page, and hands both to PracticeLayout together with a
 * StageMail and a BubbleScript. BubbleScript callbacks check the picked value and the current step
 * before they pass a step, then close the fan by setting the page back to null. The fan helper
 * wraps FanModel so every lesson offers BUBBLE_LANGUAGES.
 */
/** A fan handed to the bubble script. */
private fun fan(
    page: FanPage,
    prompt: String? = null,
    prompts: List<String>? = null,
    output: String? = null,
) = FanModel(
    page = page,
    prompt = prompt,
    prompts = prompts.orEmpty(),
    output = output,
    languages = BUBBLE_LANGUAGES,
    false,
)

/** Lesson for picking an output language in the bubble. */
@Composable
fun OutputLanguagePractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    // The language the user must pick: it goes into the second step text and the done text, and
    // the onOutput handler compares picks against it.
    val language = otherLanguage()
    val phrase = stringResource(R.string.guide_out_phrase)
    val steps = listOf(
        stringResource(R.string.guide_out_step_hold),
        stringResource(R.string.guide_out_step_pick, languageLabel(language)),
        stringResource(R.string.guide_say_step, phrase),
        stringResource(R.string.guide_take_finish),
    )

    // steps.size tells rememberPractice how many steps the lesson has, which is four here.
    val practice = rememberPractice(GuideScene.OutputLanguage, steps.size, done, practiced)
    // Null means no fan page is open; BubbleScript reads this state through open and changes it
    // through onPage.
    var page by remember { mutableStateOf<FanPage?>(null) }

    PracticeLayout(
        title = stringResource(R.string.guide_out_title),
        body = stringResource(R.string.guide_out_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_out_done, inSentence(language)),
        where = stringResource(R.string.guide_out_where),
    ) {
        // The translated result is shown only once the practice is done.
        StageMail(
            to = stringResource(R.string.guide_out_to),
            subject = stringResource(R.string.guide_out_subject),
        ) {
            if (practice.done) {
                // Any language other than "en" shows the Spanish result text.
                Typed(
                    stringResource(
                        if (language == "en") R.string.guide_out_result_en
                        else R.string.guide_out_result_es,
                    ),
                )
            }
        }

        // Reading page once into a local gives the fan model and BubbleScript the same value
        // within one composition.
        val open = page
        // This is remembered so the same lambda instance reaches BubbleScript on every
        // recomposition.
        val setPage = remember { { newPage: FanPage? -> page = newPage } }
        // The fan carries language as its output only once practice.at exceeds 1. So at = 2 shows
        // it, while at = 1 shows no output.
        BubbleScript(
            practice = practice,
            page = open,
            open = setPage,
            phrase = phrase,
            0,
            2,
            model = fan(open ?: FanPage.ACTIONS, output = language.takeIf { practice.at > 1 }),
            onAction = remember(practice) {
                {
                    // Only the "output" entry reacts. It opens the OUTPUT page and passes step 0,
                    // and unlike the language pick it makes no check on the current step.
                    if (it == "output") {
                        page = FanPage.OUTPUT
                        practice.pass(0)
                    }
                }
            },
            onOutput = remember(language, practice) {
                {
                    // A pick of any other language, or a pick made while step 1 is not current, is
                    // ignored.
                    if (it == language && practice.on(1)) {
                        practice.pass(1)
                        // Resetting page to null closes the fan once the right language is picked.
                        page = null
                    }
                }
            },
        )
    }
}

/** Lesson for saving a prompt and switching to it. */
@Composable
fun PromptPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    // Palette colours for the prompt name's text and border.
    val palette = LocalNotesPalette.current
    val name = stringResource(R.string.guide_prompt_name)
    val phrase = stringResource(R.string.guide_prompt_phrase)
    val steps = listOf(
        stringResource(R.string.guide_prompt_step_save, name),
        stringResource(R.string.guide_prompt_step_pick, name),
        stringResource(R.string.guide_say_step, phrase),
        stringResource(R.string.guide_take_finish),
    )

    val practice = rememberPractice(GuideScene.Prompt, steps.size, done, practiced)
    val page = remember { mutableStateOf<FanPage?>(null) }

    // Same layout as the output lesson; the stage is the prompt form first, then the mail and
    // the bubble.
    PracticeLayout(
        title = stringResource(R.string.guide_prompt_title),
        body = stringResource(R.string.guide_prompt_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_prompt_done),
        where = stringResource(R.string.guide_prompt_where),
    ) {
        PromptPractice(practice, phrase, name, palette, page)
    }
}

/*
 * Renders a guided practice in two phases chosen by the Practice object: while practice.on(0)
 * holds, it shows a read-only prompt form whose Save button calls practice.pass(0), and otherwise
 * a mail stage driven by BubbleScript with a fan. The fan page lives in a caller-owned
 * MutableState. The fan callbacks set it to FanPage.PROMPT, then clear it once the tag is picked
 * and practice.pass(1) runs.
 */
// Content of the prompt practice layout: first the prompt form, then the mail stage with the fan.
@Composable
private fun BoxWithConstraintsScope.PromptPractice(
    practice: Practice,
    base: String,
    tag: String,
    palette: NotesPalette,
    state: MutableState<FanPage?>,
) {
    // Delegating to the caller's MutableState means every write to page below updates shared state
    // that outlives this composition, not a local variable.
    var page by state

    if (practice.on(0)) {
        Column(
            modifier = Modifier.fillMaxSize().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            NText(stringResource(R.string.guide_prompt_new), 15, weight = FontWeight.SemiBold)
            // The name field shows tag itself, so the prompt named here is the same label the fan
            // later offers and the click handler matches.
            listOf(
                R.string.guide_prompt_field_name to tag,
                R.string.guide_prompt_field_instruction to stringResource(R.string.guide_prompt_instruction),
            ).forEach { (labelID, value) ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(Radius.row)
                        .background(palette.raised)
                        .border(1.dp, palette.edge, Radius.row)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                ) {
                    NText(stringResource(labelID), 12, color = palette.ter)
                    NText(value, 14)
                }
            }
            Box(modifier = Modifier.align(Alignment.End).cue(true, Radius.control)) {
                PrimaryButton(
                    label = stringResource(R.string.guide_prompt_save),
                    onClick = { practice.pass(0) },
                    modifier = Modifier.testTag("guide-prompt-save"),
                )
            }
        }
    } else {
        StageMail(stringResource(R.string.guide_prompt_to), stringResource(R.string.guide_prompt_subject)) {
            // The result text only appears after practice.done becomes true, leaving the mail body
            // empty until then.
            if (practice.done) Typed(stringResource(R.string.guide_prompt_result))
        }
        // A null page falls back to FanPage.ACTIONS for the fan. The tag is handed over as its
        // selected entry only once practice.at exceeds 1, and null before that.
        BubbleScript(
            practice,
            page,
            { next -> page = next },
            base,
            1,
            2,
            fan(
                page ?: FanPage.ACTIONS,
                if (practice.at > 1) tag else null,
                listOf(tag),
            ),
            { id ->
                if (id == "prompt" && practice.on(1)) page = FanPage.PROMPT
            },
            { label ->
                if (label == tag && practice.on(1)) {
                    // This handler only acts while practice.on(1) holds. Clearing page afterwards
                    // sends the fan back to the ACTIONS fallback on the next composition.
                    practice.pass(1)
                    page = null
                }
            },
        )
    }
}

/*
 * Renders one guided-practice stage inside a constrained box, choosing what to show from the
 * practice position and the open fan page. A local inside flag is set by tapping the bubble on the
 * take step, and it routes composition to the take screen until that screen restarts or passes.
 * Otherwise an open page adds the menu, and the bubble is always drawn.
 */
// Picks between the take step, the menu and the speech bubble for the current practice stage.
@Composable
private fun BoxWithConstraintsScope.BubbleScript(
    practice: Practice, page: FanPage?, open: (FanPage?) -> Unit,
    phrase: String, holdStep: Int, takeStep: Int, model: FanModel,
    onAction: (String) -> Unit, onPrompt: (String?) -> Unit = {}, onOutput: (String?) -> Unit = {},
) {
    var inside by remember { mutableStateOf(false) }
    // The take screen needs both the flag and the practice at takeStep + 1, and returning early
    // hides the menu and bubble.
    if (inside && practice.at == takeStep + 1) {
        StageTake(phrase,
            remember(practice, takeStep) { { inside = false; practice.restart(takeStep) } },
            remember(practice, takeStep) { { inside = false; practice.pass(takeStep + 1) } },
        )
        return
    }
    if (page != null) {
        // A "back" id reopens the actions page instead of reaching onAction.
        StageMenu(model,
            remember(open, onAction) { { id -> if (id == "back") open(FanPage.ACTIONS) else onAction(id) } },
            onPrompt, onOutput,
        )
    }
    // For example, holdStep 2 and takeStep 5 hold for at 2, 3 and 4.
    val hold = practice.at in holdStep until takeStep
    val mood = when {
        practice.done -> FigureState.SUCCESS
        else -> FigureState.IDLE
    }
    val locked = (hold && page == null) || practice.on(takeStep)
    StageBubble(
        mood, locked,
        remember(page, open, practice, takeStep) {
            {
                // A tap first closes any open page, and only with no page open can it start the
                // take.
                if (page != null) open(null)
                else if (practice.on(takeStep)) { inside = true; practice.pass(takeStep) }
            }
        },
        remember(hold, open) { { if (hold) open(FanPage.ACTIONS) } },
        Modifier.align(Alignment.BottomEnd).padding(8.dp),
    )
}

/** Lesson for hearing a selected passage read aloud from the bubble. */
@Composable
fun ReadAloudPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val steps = listOf(
        stringResource(R.string.guide_read_step_select),
        stringResource(R.string.guide_read_step_run),
    )
    // Two steps, matching the hold (0) and the "read" pick (1) in the stage below.
    val practice = rememberPractice(GuideScene.ReadAloud, steps.size, done, practiced)
    // The sample clip is in the device's language, like the article.
    val spanish = LocalConfiguration.current.locales[0].language == "es"
    PracticeLayout(
        title = stringResource(R.string.guide_read_title),
        body = stringResource(R.string.guide_read_body),
        steps = steps,
        practice = practice,
        done = stringResource(R.string.guide_read_done),
        where = stringResource(R.string.guide_read_where),
    ) {
        ReadAloudPractice(practice, stringResource(R.string.guide_read_p1), spanish)
    }
}

/*
 * Builds a guided read-aloud practice screen in two steps, each tracked by the shared practice
 * object. Step 0 is a hold-to-select gesture over a mock article; step 1 is tapping the floating
 * bubble to open its fan and picking "read". Picking "read" opens a reading sample, which replaces
 * the bubble and the menu until its callback clears it. Two pieces of local state, the open fan
 * page and whether the sample is shown, decide which overlays are composed.
 */
/**
 * holdLabel is the text of the hold target, and sampleOn is passed straight to ReadingSample as
 * spanish.
 */
@Composable
private fun BoxWithConstraintsScope.ReadAloudPractice(practice: Practice, holdLabel: String, sampleOn: Boolean) {
    val palette = LocalNotesPalette.current
    // Null means the fan is closed; only FanPage.ACTIONS is ever assigned, so this works as an
    // open/closed flag.
    var fanPage by remember { mutableStateOf<FanPage?>(null) }
    // Setting this swaps the bubble and menu for the sample and disarms the hold gesture; only the
    // ReadingSample callback resets it.
    var sampleShown by remember { mutableStateOf(false) }
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            StageBar("public", stringResource(R.string.guide_read_site))
            Column(
                modifier = Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp, bottom = 72.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                NText(stringResource(R.string.guide_read_headline), size = 16, weight = FontWeight.SemiBold)
                NText(
                    stringResource(R.string.guide_read_byline),
                    size = 12,
                    color = palette.ter,
                )
                // The practiced gesture: armed from step 1 until the sample
                // passage is shown.
                HoldToSelect(
                    text = holdLabel,
                    selected = practice.at >= 1 && !sampleShown,
                    showCue = practice.on(0),
                ) { practice.pass(0) }
                NText(stringResource(R.string.guide_read_p2), size = 14, color = palette.sec, modifier = Modifier.padding(horizontal = 6.dp))
            }
        }
        // Exactly one branch is composed, so the bubble and the stage menu are gone while the
        // sample is up.
        if (sampleShown) {
            ReadingSample(spanish = sampleOn) { sampleShown = false }
        } else {
            // The stage menu is shown while the bubble's fan page is open;
            // "read" closes it and shows the sample passage.
            if (fanPage != null) {
                StageMenu(
                    model = fan(FanPage.ACTIONS),
                    onAction = onPick@{ id ->
                        // Picking "read" shows the sample passage and ticks the step.
                        if (id != "read" || !practice.on(1)) return@onPick
                        // The fan is closed before the sample is shown, so dismissing the sample
                        // brings back a closed bubble rather than the open menu.
                        fanPage = null
                        sampleShown = true
                        practice.pass(1)
                    },
                    actions = true,
                )
            }
            // The bubble is composed after the article column, so it draws over the article in the
            // bottom-end corner.
            StageBubble(
                state = FigureState.IDLE,
                cue = practice.on(1),
                onTap = {
                    // Tapping toggles the fan open and closed.
                    if (practice.on(1)) fanPage = if (fanPage == null) FanPage.ACTIONS else null
                },
                onHold = { // opens the actions fan
                    if (practice.on(1)) fanPage = FanPage.ACTIONS
                },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(8.dp),
            )
        }
}

/*
 * Builds two guide practice screens in Compose: a reading sample that plays a bundled clip through
 * MediaPlayer inside a ReaderPill, and a translate practice that wires FanScreen callbacks to
 * numbered practice steps. ReadingSample ties the player's lifetime to a DisposableEffect keyed on
 * language, while a separate LaunchedEffect keyed on the playing flag drives the progress bar.
 * TranslatePractice builds its step list first and passes its size to rememberPractice, so the
 * indices given to practice.done match the list order.
 */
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
    // Step indices passed to practice.pass follow the steps list: 0 select, 1 run, 2 replace, 3
    // send.
    val practice = rememberPractice(GuideScene.Translate, steps.size, done, practiced)
    val page = remember { mutableStateOf<FanPage?>(null) }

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
        // The draft is written in the device language and translated into the other one; the
        // contact writes in English when the other language is English.
        PracticeLayoutContent(practice, language, other, draftReply, palette, fromSpanish, draftWords, page)
    }
}

/*
 * Draws the translate practice as a guided walkthrough. practice.at and practice.on(n) decide
 * which chat lines, which reply text and which overlay appear. Each control moves the walkthrough
 * forward only by calling practice.pass with its own step number. The steps run in this order: 0
 * is hold-to-select on the reply, 1 is picking translate from the bubble menu, 2 is replace in the
 * result sheet, and 3 is send. fanPage is shared state: the bubble opens and closes the menu, and
 * the menu clears it once translate is picked.
 */
// Body of the translate practice: the chat lines, the hold-to-select reply bar, the send control
// and the result, menu and bubble overlays.
@Composable
private fun BoxWithConstraintsScope.PracticeLayoutContent(
    practice: Practice,
    resultTitle: String,
    resultText: String,
    right: String,
    palette: NotesPalette,
    english: Boolean,
    wrong: String,
    fanPage: MutableState<FanPage?>,
) {
    Column(Modifier.fillMaxSize()) {
        StageBar("forum", stringResource(R.string.guide_tr_contact))
        Column(
            Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The incoming message text is picked by english, and so is the thank-you line below.
            ChatLine(stringResource(if (english) R.string.guide_tr_message_en else R.string.guide_tr_message_es), mine = false)
            // Once the practice is done, the right reply and a thank-you are added below the
            // message.
            if (practice.done) {
                ChatLine(right, mine = true)
                ChatLine(stringResource(if (english) R.string.guide_tr_thanks_en else R.string.guide_tr_thanks_es), mine = false)
            }
        }
        Row(
            Modifier
                .fillMaxWidth()
                .background(palette.raised)
                .padding(start = 8.dp, top = 6.dp, end = 64.dp, bottom = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // After completion the reply slot shows plain message text instead of the
                // selectable transcript.
                if (practice.done) {
                    NText(
                        stringResource(R.string.guide_message),
                        size = 14,
                        color = palette.ter,
                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
                    )
                } else {
                    // The reply shows the wrong transcript until at reaches 3 and the right one
                    // after that. For example, at 2 still shows wrong and at 3 shows right.
                    val transcript = if (practice.at >= 3) right else wrong
                    // The second argument is true only while at is 1 or 2. Only step 0's pass is
                    // wired to this hold.
                    HoldToSelect(
                        transcript,
                        practice.at in 1..2,
                        practice.on(0),
                    ) { practice.pass(0) }
                }
            }
            val sendLabel = stringResource(R.string.guide_send)
            TouchIcon(
                "send",
                sendLabel,
                Modifier.cue(practice.on(3), CircleShape),
                palette.primary,
            ) { practice.pass(3) }
        }
    }
    // Only one overlay group shows at a time. The result sheet shows while step 2 is on. Otherwise
    // the menu and bubble show only while at is below 2, so from step 3 on neither appears.
    if (practice.on(2)) {
        ResultSheet(ResultModel("", true, null, resultTitle, resultText, right, false, null, true, null)) {
            // Only the replace action advances. Any other id leaves the sheet showing.
            if (it == "replace") practice.pass(2)
        }
    } else if (practice.at < 2) {
        if (fanPage.value != null) {
            StageMenu(fan(FanPage.ACTIONS), { id ->
                if (id == "translate" && practice.on(1)) {
                    fanPage.value = null
                    practice.pass(1)
                }
            })
        }
        StageBubble(
            FigureState.IDLE,
            practice.on(1),
            {
                if (practice.on(1)) {
                    // A tap toggles the menu open or closed, while the second handler below only
                    // opens it.
                    fanPage.value = if (fanPage.value == null) FanPage.ACTIONS else null
                }
            },
            {
                if (practice.on(1)) {
                    fanPage.value = FanPage.ACTIONS
                }
            },
            Modifier.align(Alignment.BottomEnd).padding(end = 8.dp, bottom = 56.dp),
        )
    }
}

/*
 * Runs an interactive walkthrough of correcting an email draft in four steps: select the draft,
 * open the bubble's action menu and choose correct, switch the result to teacher mode, then
 * replace the text. Progress lives in the practice object from rememberPractice. Each gesture
 * calls practice.pass with the index of the step it completes, and practice.at decides what the
 * stage shows. ResultSheet docks the shared result panel at the bottom of the stage box.
 */
@Composable
fun CorrectPractice(done: Boolean, practiced: (GuideScene) -> Unit) {
    val steps = listOf(
        stringResource(R.string.guide_fix_step_select),
        stringResource(R.string.guide_fix_step_run),
        stringResource(R.string.guide_fix_step_teacher),
        stringResource(R.string.guide_replace_step),
    )
    // Tracks the Correct scene across four steps, one per entry in steps; done and practiced come
    // straight from the caller.
    val practice = rememberPractice(GuideScene.Correct, steps.size, done, practiced)
    // A null page means the menu is closed; only the bubble's callbacks open it, and choosing
    // correct closes it again.
    var page by remember { mutableStateOf<FanPage?>(null) }
    val fixed = stringResource(R.string.guide_fix_fixed)
    PracticeLayout(
        stringResource(R.string.guide_fix_title),
        stringResource(R.string.guide_fix_body),
        steps,
        practice,
        stringResource(R.string.guide_fix_done),
        stringResource(R.string.guide_fix_where),
    ) {
        StageMail(
            stringResource(R.string.guide_fix_to),
            stringResource(R.string.guide_fix_subject),
        ) {
            // Once the practice is done, the mail shows the corrected text in place of the
            // selectable draft.
            if (practice.done) {
                NText(fixed, 14)
            } else {
                // The draft shows as checked once at reaches 1, and it can be selected only while
                // step 0 is active.
                HoldToSelect(
                    text = stringResource(R.string.guide_fix_draft),
                    selected = practice.at >= 1,
                    showCue = practice.on(0),
                    onSelect = remember(practice) { { practice.pass(0) } },
                )
            }
        }
        // Steps 2 and 3 run in the result sheet; before that the bubble and its menu are on stage.
        when {
            // The panel's mode follows the step: at step 2 it shows quick mode with no
            // explanation, and at step 3 teacher mode with the why text, since takeIf gives null
            // on every other step.
            practice.at in 2..3 -> ResultSheet(
                ResultModel(
                    "",
                    true,
                    if (practice.at == 2) "quick" else "teacher",
                    null,
                    null,
                    fixed,
                    false,
                    null,
                    true,
                    stringResource(R.string.guide_fix_why).takeIf { practice.at == 3 },
                ),
                remember(practice) { { id ->
                    if (id == "mode:teacher") practice.pass(2)
                    // Each action id passes only its own step, and any other id does nothing here.
                    if (id == "replace") practice.pass(3)
                } },
            )
            // Any at of 4 or more matches neither branch, so after the result steps the stage
            // holds only the mail.
            practice.at < 2 -> {
                page?.let {
                    StageMenu(
                        fan(FanPage.ACTIONS),
                        remember(practice) { { id ->
                            if (id == "correct" && practice.on(1)) {
                                // The menu closes as correct is taken; the same choice outside
                                // step 1 is ignored.
                                page = null
                                practice.pass(1)
                            }
                        } },
                    )
                }
                // The first callback toggles the menu and the second only opens it; both do
                // nothing unless step 1 is active.
                StageBubble(
                    FigureState.IDLE,
                    practice.on(1),
                    remember(practice) { { if (practice.on(1)) page = if (page == null) FanPage.ACTIONS else null } },
                    remember(practice) { { if (practice.on(1)) page = FanPage.ACTIONS } },
                    Modifier.align(Alignment.BottomEnd).padding(8.dp),
                )
            }
        }
    }
}

/**
 * Scrolls vertically so a tall result panel stays reachable inside the stage, and the test tag
 * lets UI tests find the sheet.
 */
@Composable
private fun BoxScope.ResultSheet(state: ResultModel, onAction: (String) -> Unit) {
    Box(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth().verticalScroll(rememberScrollState()).padding(4.dp)
            .testTag("guide-result")
    ) {
        ResultPanel(state, false, BUBBLE_LANGUAGES, onAction)
    }
}

