/*
 * Draws the floating bubble's quick row (a dictate button and a "more" toggle) and the larger fan
 * panel, which switches between an action grid, a prompt chooser and an output-language chooser.
 * Every tap is reported upward as a plain string key through onAction, or as a nullable choice
 * through onPrompt and onOutput, so this code holds no selection state of its own. Pop gives each
 * surface and item a spring scale-in, with staggered delays that turn off when reduced is true.
 * BubbleFan also reports each page's measured pixel height through onMeasured.
 */
package com.alrerix.android.overlay

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.NText
import com.alrerix.android.ui.Radius
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.WaTokens
import com.alrerix.android.ui.et
import com.alrerix.android.ui.waElevation
import kotlinx.coroutines.delay

/**
 * Scales and fades content in by driving progress from 0 to 1 with a spring. LaunchedEffect(Unit)
 * runs only when Pop enters composition, so later changes to reduced or delayMs do not restart the
 * animation.
 */
@Composable
private fun Pop(reduced: Boolean, origin: TransformOrigin, delayMs: Int = 0, content: @Composable () -> Unit) {
    // With reduced motion, progress starts at 1 and the effect returns at once, so content is
    // drawn at full size and opacity from the first frame.
    val p = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (reduced) return@LaunchedEffect
        if (delayMs > 0) delay(delayMs.toLong())
        // The damping ratio is below 1, so the spring overshoots past 1 before settling, and
        // content briefly grows beyond full size.
        p.animateTo(1f, spring(dampingRatio = 0.52f, stiffness = 420f))
    }
    Box(Modifier.graphicsLayer {
        val v = p.value
        // Progress maps to a scale of 35% to 100%: v=0 gives 0.35, v=0.5 gives 0.675, and an
        // overshoot of v=1.05 gives about 1.03. Alpha is clamped so the overshoot cannot push it
        // past 1.
        val s = 0.35f + 0.65f * v
        scaleX = s; scaleY = s; alpha = v.coerceIn(0f, 1f)
        transformOrigin = origin
    }) { content() }
}

/**
 * Collapsed strip beside the bubble. Dictate sends "dictate" and the round icon sends "more".
 * moreOpen highlights that icon, and promptActive adds a dot to it.
 */
@Composable
fun BubbleQuickRow(
    side: BubbleSide,
    moreOpen: Boolean,
    promptActive: Boolean,
    reduced: Boolean,
    onAction: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // Only the x of this offset is used. The row grows from its right edge when side is RIGHT and
    // from its left edge otherwise, always vertically centred.
    val outward = if (side == BubbleSide.RIGHT) androidx.compose.ui.geometry.Offset(1f, 0.5f) else androidx.compose.ui.geometry.Offset(0f, 0.5f)
    Pop(reduced, TransformOrigin(outward.x, 0.5f)) {
        Row(
            Modifier
                .padding(10.dp)
                .waElevation(WaTokens.Elevation.menu, Radius.panel, palette.dark)
                .clip(Radius.panel)
                .background(palette.raised)
                .height(64.dp)
                .padding(horizontal = 6.dp)
                .semantics(mergeDescendants = false) { paneTitle = "Alrerix" },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The items are kept as lambdas so their order can be reversed before anything is
            // composed. The first item composed pops in after 40ms and the second after 85ms.
            val items = listOf<@Composable () -> Unit>(
                { DictateButton(reduced) { onAction("dictate") } },
                { RowIcon("more_horiz", et("Más", "More"), moreOpen, promptActive) { onAction("more") } },
            )
            (if (side == BubbleSide.RIGHT) items else items.reversed()).forEachIndexed { index, item ->
                Pop(reduced, TransformOrigin.Center, if (reduced) 0 else 40 + index * 45) { item() }
            }
        }
    }
}

/**
 * Primary-coloured 60dp circle whose shadow pulses, tinted with the primary colour.
 */
@Composable
private fun DictateButton(
    reduced: Boolean,
    onClick: () -> Unit,
) {
    val label = et("Dictar", "Dictate")
    // The glow only pulses when motion is not reduced.
    val glow = if (reduced) {
        0.3f
    } else {
        // Shadow alpha swings between 0.22 and 0.42, taking 1.4s each way and reversing, so one
        // full pulse lasts 2.8s.
        val transition = rememberInfiniteTransition(label = "dictate")
        transition.animateFloat(
            initialValue = 0.22f,
            targetValue = 0.42f,
            animationSpec = infiniteRepeatable(tween(1_400, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "dictate-glow",
        ).value
    }
    val palette = LocalNotesPalette.current
    Box(
        Modifier
            .size(60.dp)
            .shadow(10.dp, CircleShape, ambientColor = palette.primary.copy(alpha = glow), spotColor = palette.primary.copy(alpha = glow))
            .clip(CircleShape)
            .background(palette.primary)
            .clickable(onClickLabel = label, onClick = onClick)
            .semantics(mergeDescendants = false) {
                // The label serves both as the click action label and as the spoken description,
                // so screen readers announce the same words for both.
                contentDescription = label
                role = Role.Button
            },
        contentAlignment = Alignment.Center,
    ) { Symbol("mic", 28, palette.onPrimary, filled = true) }
}

/**
 * 48dp round icon button. on paints a tint2 background and a primary-coloured icon. dot adds a 7dp
 * primary dot inset 10dp from the top-right corner.
 */
@Composable
private fun RowIcon(
    icon: String,
    label: String,
    on: Boolean = false,
    dot: Boolean = false,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    Box(
        Modifier
            .size(48.dp)
            .clip(CircleShape)
            .background(if (on) palette.tint2 else Color.Transparent)
            .clickable(onClickLabel = label, onClick = onClick)
            .semantics(mergeDescendants = false) {
                contentDescription = label
                role = Role.Button
                // selected is set only when on is true; otherwise the property is left unset
                // instead of being set to false.
                if (on) this.selected = true
            },
        contentAlignment = Alignment.Center,
    ) {
        Symbol(icon, 23, if (on) palette.primary else palette.sec)
        if (dot) {
            Box(
                Modifier
                    .align(Alignment.TopEnd)
                    .padding(top = 10.dp, end = 10.dp)
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(palette.primary),
            )
        }
    }
}

/**
 * Expanded panel that is animated as a whole and then pages internally. Its width is min(372,
 * screenWidthDp - 16) dp, so a 360dp screen gives 344dp. Its height stops at maxHeightDp and
 * scrolls past that using the scroll state the caller passes in, so the caller can keep or reset
 * the scroll position.
 */
@Composable
fun BubbleFan(
    model: FanModel,
    side: BubbleSide,
    reduced: Boolean,
    maxHeightDp: Int,
    onAction: (String) -> Unit,
    onPrompt: (String?) -> Unit,
    onOutput: (String?) -> Unit,
    screenWidthDp: Int = LocalConfiguration.current.screenWidthDp,
    above: Boolean = true,
    onMeasured: (FanPage, Int) -> Unit = { _, _ -> },
    scroll: ScrollState = rememberScrollState(),
) {
    val palette = LocalNotesPalette.current
    val density = LocalDensity.current
    // The column count comes from screen width and font scale, and Actions uses it to lay out its
    // grid.
    val columns = BubblePlacement.columns(screenWidthDp, density.fontScale)
    val width = minOf(BubblePlacement.FAN_WIDTH_DP, screenWidthDp - 16)
    val shape = Radius.panel
    val title = pageTitle(model.page)
    // 12dp in whole pixels, e.g. at density 2.625 this is 31.5, rounded to 32px. It is added to
    // every height reported through onMeasured.
    val mortarOverrun = with(LocalDensity.current) { 12.dp.roundToPx() }
    // The pop grows from the corner nearest the bubble: x is the right edge for RIGHT and the left
    // edge otherwise, y is the bottom edge when the panel sits above and the top edge when below.
    Pop(reduced, TransformOrigin(if (side == BubbleSide.RIGHT) 1f else 0f, if (above) 1f else 0f)) {
        Column(
            Modifier
                .padding(10.dp)
                .width(width.dp)
                .heightIn(max = maxHeightDp.dp)
                .waElevation(WaTokens.Elevation.menu, shape, palette.dark)
                .clip(shape)
                .background(palette.raised)
                .verticalScroll(scroll)
                .padding(6.dp)
                .semantics(mergeDescendants = false) { paneTitle = title },
        ) {
            // Returning to ACTIONS slides the page in from the left by a fifth of its width, and
            // other pages come in from the right, e.g. ±60px for a 300px page. The old page fades
            // out in 90ms while the new one fades in over 160ms. Reduced motion swaps pages with
            // no transition.
            AnimatedContent(
                targetState = model.page,
                transitionSpec = {
                    if (reduced) EnterTransition.None togetherWith ExitTransition.None
                    else (fadeIn(tween(160)) +
                        slideInHorizontally(spring(dampingRatio = 0.8f, stiffness = 500f)) { full ->
                            if (targetState == FanPage.ACTIONS) -full / 5 else full / 5
                        }) togetherWith fadeOut(tween(90))
                },
                label = "fan-page",
            ) { page ->
                // Report each page's rendered height, plus a 12dp margin.
                Column(Modifier.onSizeChanged { onMeasured(page, it.height + mortarOverrun) }) {
                // AnimatedContent can compose the outgoing and incoming pages together, so the
                // page argument, not model.page, says which one each size report belongs to.
                when (page) {
                    FanPage.ACTIONS -> Actions(model, columns, reduced, onAction)
                    // The first option has a null key for "no prompt", and each prompt name serves
                    // as both key and label. Picking passes the key to onPrompt, so null clears
                    // the prompt. The apply cell is enabled only while a prompt is chosen.
                    FanPage.PROMPT -> Chooser(
                        title = et("Prompt", "Prompt"),
                        onBack = { onAction("back") },
                        options = listOf<Pair<String?, String>>(null to et("Sin prompt", "No prompt")) +
                            model.prompts.map { it to it },
                        chosen = model.prompt,
                        icon = "bolt",
                        pick = onPrompt,
                        tail = {
                            FanRule()
                            FanCell("play_arrow", et("Usar con el texto del campo", "Use with the field's text"), Modifier.fillMaxWidth(), color = palette.primary, enabled = model.prompt != null) { onAction("prompt-apply") }
                            FanCell("edit_note", et("Crear o editar prompts", "Create or edit prompts"), Modifier.fillMaxWidth()) { onAction("prompt-edit") }
                        },
                    )
                    // The null key means "same as spoken". The other keys are language codes from
                    // model.languages, shown through languageLabel and passed unchanged to
                    // onOutput.
                    FanPage.OUTPUT -> Chooser(
                        title = et("Idioma de salida", "Output language"),
                        onBack = { onAction("back") },
                        options = listOf<Pair<String?, String>>(null to et("Igual al que hablas", "Same as spoken")) +
                            model.languages.map { it to languageLabel(it) },
                        chosen = model.output,
                        icon = "language",
                        pick = onOutput,
                        tail = {},
                    )
                }
                }
            }
        }
    }
}

/**
 * Gives the panel's accessibility pane title for each page. The PROMPT title is a literal and does
 * not go through et.
 */
@Composable
private fun pageTitle(page: FanPage): String = when (page) {
    FanPage.ACTIONS -> et("Más acciones", "More actions")
    FanPage.PROMPT -> "Prompt"
    FanPage.OUTPUT -> et("Idioma de salida", "Output language")
}

/**
 * Two selectors open the PROMPT and OUTPUT pages, then a divider, then six action cells split into
 * rows of columns cells each: columns=2 gives three full rows, and columns=1 gives six rows with
 * stacked selectors.
 */
@Composable
private fun Actions(
    model: FanModel,
    columns: Int,
    reduced: Boolean,
    onAction: (String) -> Unit,
) {
    val palette = LocalNotesPalette.current
    // With a single column, each selector shows its value below its label.
    val stacked = columns == 1
    Selector(
        icon = "tune",
        label = "Prompt",
        value = model.prompt ?: et("Sin prompt", "No prompt"),
        stacked = stacked,
    ) { onAction("prompt") }
    Selector(
        icon = "language",
        label = et("Idioma de salida", "Output language"),
        value = model.output?.let(::languageLabel) ?: et("Igual al que hablas", "Same as spoken"),
        stacked = stacked,
    ) { onAction("output") }
    FanRule()
    val cells = listOf(
        Triple("spellcheck", et("Corregir", "Correct"), "correct"),
        Triple("translate", et("Traducir", "Translate"), "translate"),
        Triple("volume_up", et("Leer en voz alta", "Read aloud"), "read"),
        Triple("auto_awesome", et("Pregúntale a tu IA", "Ask your AI"), "ask"),
        Triple("content_paste", et("Pegar otra vez", "Paste again"), "paste"),
        Triple("devices", et("Enviar a tus equipos", "Send to your devices"), "send-clip"),
    )
    cells.chunked(columns).forEachIndexed { row, cellsInRow ->
        Row(verticalAlignment = Alignment.Top) {
            cellsInRow.forEachIndexed { index, (icon, label, action) ->
                Box(Modifier.weight(1f)) {
                    // The delay follows the cell's position in reading order. With columns=2, row
                    // 1, index 1 is cell 3, so it waits 30 + 3·22 = 96ms.
                    val delay = if (reduced) 0 else 30 + (row * columns + index) * 22
                    Pop(reduced, TransformOrigin(0.5f, 1f), delay) {
                        FanCell(
                            icon = icon, label = label, modifier = Modifier.fillMaxWidth(),
                            color = if (action == "ask") palette.ai else null,
                            enabled = action != "paste" || model.hasLast,
                        ) { onAction(action) }
                    }
                }
            }
            // A row with fewer cells than columns gets one trailing Spacer that takes a weight
            // share, so its cells do not stretch across the full width.
            if (cellsInRow.size < columns) Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Sub-page with a back row, then one radio-style row per option, then the caller's tail content in
 * the same column. Only keys travel back through pick; labels are display text.
 */
@Composable
private fun Chooser(
    title: String,
    onBack: () -> Unit,
    options: List<Pair<String?, String>>,
    chosen: String?,
    icon: String,
    pick: (String?) -> Unit,
    tail: @Composable ColumnScope.() -> Unit,
) {
    val palette = LocalNotesPalette.current
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp)
                .clip(Radius.row)
                .clickable(onClickLabel = et("Volver", "Back")) { onBack() }
                .padding(horizontal = 6.dp)
                .semantics(mergeDescendants = false) { role = Role.Button },
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Symbol("chevron_left", 20, palette.text)
            NText(title, 14, weight = FontWeight.SemiBold, maxLines = 1)
        }
        options.forEach { (key, label) ->
            val isChosen = key == chosen
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(Radius.row)
                    .background(if (isChosen) palette.tint else Color.Transparent)
                    .clickable(onClickLabel = label) { pick(key) }
                    .padding(horizontal = 10.dp)
                    .semantics(mergeDescendants = false) {
                        role = Role.RadioButton
                        selected = key == chosen
                    },
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chosen row swaps its icon for a check mark and turns the icon and text
                // primary.
                Symbol(if (isChosen) "check" else icon, 20, if (isChosen) palette.primary else palette.sec)
                NText(label, 14, color = if (isChosen) palette.primary else palette.text, weight = if (isChosen) FontWeight.SemiBold else FontWeight.Normal, maxLines = 1)
            }
        }
        tail()
    }
}

/**
 * Row that opens a sub-page and shows its current value. mergeDescendants=true makes label and
 * value read out as one button. When stacked, the value sits under the label and 6dp vertical
 * padding is added.
 */
@Composable
private fun Selector(icon: String, label: String, value: String, stacked: Boolean, onClick: () -> Unit) {
    val palette = LocalNotesPalette.current
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(Radius.row)
            .clickable(onClickLabel = label, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = if (stacked) 6.dp else 0.dp)
            .semantics(mergeDescendants = true) { role = Role.Button },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Symbol(icon, 21, palette.sec)
        if (stacked) {
            Column(Modifier.weight(1f)) {
                NText(label, 14, maxLines = 1)
                NText(value, 13, color = palette.ter, maxLines = 1)
            }
        } else {
            NText(label, 14, modifier = Modifier.weight(1f), maxLines = 1)
            // Inline, the label takes the remaining width and the value is capped at 160dp, so a
            // long value cannot crowd out the label.
            NText(value, 13, color = palette.ter, modifier = Modifier.widthIn(max = 160.dp), maxLines = 1)
        }
        Symbol("chevron_right", 18, palette.ter)
    }
}

/**
 * One-pixel-high divider in the alt colour, inset 10dp on each side.
 */
@Composable
private fun FanRule() {
    val palette = LocalNotesPalette.current
    Box(Modifier.padding(horizontal = 10.dp, vertical = 2.dp).fillMaxWidth().height(1.dp).background(palette.alt))
}

/**
 * 48dp action row. A disabled cell ignores clicks and is flagged disabled in semantics. The color
 * override applies only while the cell is enabled.
 */
@Composable
private fun FanCell(
    icon: String,
    label: String,
    modifier: Modifier = Modifier,
    color: Color? = null,
    enabled: Boolean = true,
    trail: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    val palette = LocalNotesPalette.current
    Row(
        modifier
            .height(48.dp)
            .clip(Radius.row)
            .clickable(enabled = enabled, onClickLabel = label, onClick = onClick)
            .padding(horizontal = 10.dp)
            .semantics(mergeDescendants = true) {
                role = Role.Button
                if (!enabled) disabled()
            },
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Disabled cells paint both icon and label in the eye color.
        Symbol(icon, 21, if (enabled) color ?: palette.sec else palette.eye)
        NText(label, 14, if (enabled) palette.text else palette.eye, modifier = Modifier.weight(1f), maxLines = 1)
        // trail, when given, is drawn after the label, which takes all the remaining width.
        trail?.invoke()
    }
}
