/*
 * Draws the overlay bubble's figure in one of three variants, changing its colour, shape and
 * motion with the state. BubbleFigure builds a single wave value and a short error shake, then
 * passes both as lambdas to the chosen variant, so reads happen inside layer and Canvas blocks.
 * DefaultBubble composes a glass disc with a per-state symbol or level meter. Pulso and Gato paint
 * on a Canvas in a unit u taken from a 54- or 58-unit design grid, and both use the eyes helper.
 * BubbleMorph swaps the figure for the listening pill with a transition anchored to one side, and
 * stateColor keeps every part on the same palette hue.
 */
package com.alrerix.android.overlay

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.alrerix.android.ui.BrandSymbol
import com.alrerix.android.ui.LocalNotesPalette
import com.alrerix.android.ui.LocalReducedMotion
import com.alrerix.android.ui.Motion
import com.alrerix.android.ui.NotesPalette
import com.alrerix.android.ui.Symbol
import com.alrerix.android.ui.motionSpec
import com.alrerix.android.ui.waElevation
import com.alrerix.android.ui.WaTokens

import kotlin.math.PI

/** Whether a figure animates: only looping states, and only while moving. */
fun figureLoops(state: FigureState, moving: Boolean): Boolean =
    moving && state in setOf(FigureState.LISTENING, FigureState.PROCESSING, FigureState.PLAYING, FigureState.IDLE)

/** Translucent glass fill and edge for the bubble. */
fun bubbleGlass(p: NotesPalette): Color = p.raised.copy(alpha = BubbleFigureSize.GLASS_ALPHA)
fun bubbleGlassEdge(p: NotesPalette): Color = p.edge2.copy(alpha = 0.55f)

/** state → accent hue. */
fun stateColor(state: FigureState, p: NotesPalette) = when (state) {
    FigureState.LISTENING -> p.primary
    FigureState.PROCESSING -> p.ai
    FigureState.PAUSED -> p.warn
    FigureState.SUCCESS -> p.ok
    FigureState.ERROR -> p.err
    FigureState.BLOCKED -> p.ter
    else -> p.primary
}

/**
 * Entry point for the figure. When the caller gives no level, it is 0, so the listening meter and
 * the level-driven offsets rest at their minimum.
 */
@Composable
fun BubbleFigure(
    variant: BubbleVariant,
    state: FigureState,
    scale: Float,
    side: BubbleSide,
    moving: Boolean,
    level: () -> Float = { 0f },
    dragging: Boolean = false,
) {
    // When the figure loops, wave runs from 0 to 1 forever. PROCESSING uses 1150 ms, linear and
    // restarting, so it can drive a steady rotation (t × 360). The other looping states use 820
    // ms, eased and reversing, so they breathe back and forth.
    val wave = if (figureLoops(state, moving)) {
        rememberInfiniteTransition(label = "figure").animateFloat(
            0f, 1f,
            infiniteRepeatable(
                tween(if (state == FigureState.PROCESSING) 1150 else 820, easing = if (state == FigureState.PROCESSING) LinearEasing else FastOutSlowInEasing),
                if (state == FigureState.PROCESSING) RepeatMode.Restart else RepeatMode.Reverse,
            ),
            label = "figure-wave",
        )
    } else {
        // A still value of .5 leaves the terms centred on .5 at zero. Examples are the IDLE scale
        // and Pulso's IDLE eye height. The PROCESSING arc would sit at 180°.
        remember { mutableFloatStateOf(.5f) }
    }
    // Error shake: one horizontal jolt on state entry.
    val shake = remember { Animatable(0f) }
    // Keyed on state and moving, so any change restarts the effect. The snap to 0 first drops any
    // leftover shake, so a new state never starts mid-jolt.
    LaunchedEffect(state, moving) {
        shake.snapTo(0f)
        if (state == FigureState.ERROR && moving) shake.animateTo(1f, tween(440))
    }
    // sin(6πt)·(1−t) gives three decaying swings inside the range −1..1. For example, t = 1/12
    // gives sin(π/2)·11/12 ≈ 0.92. The endpoint check pins the rest value to exactly 0.
    val jolt = { val t = shake.value; if (t == 0f || t == 1f) 0f else kotlin.math.sin(6f * t * PI).toFloat() * (1f - t) }
    when (variant) {
        // wave is wrapped in a lambda, so each frame is read inside graphicsLayer or Canvas code
        // rather than when the variants compose.
        BubbleVariant.DEFAULT -> DefaultBubble(state, scale, side, wave = { wave.value }, jolt = jolt, level = level, dragging = dragging)
        BubbleVariant.PULSO -> Pulso(state, scale, wave = { wave.value }, jolt = jolt, level = level)
        BubbleVariant.GATO -> Gato(state, scale, wave = { wave.value }, jolt = jolt, level = level)
    }
}

@Composable
private fun DefaultBubble(
    state: FigureState,
    scale: Float,
    side: BubbleSide,
    wave: () -> Float,
    jolt: () -> Float,
    level: () -> Float,
    dragging: Boolean,
) {
    val p = LocalNotesPalette.current
    val accent = stateColor(state, p)
    val size = BubbleFigureSize.figure(BubbleVariant.DEFAULT)
    val reduced = LocalReducedMotion.current
    // Lifts while dragging: scale toward (size+6)/size and a higher shadow.
    val lift by animateFloatAsState(
        if (dragging) (size + 6f) / size.toFloat() else 1f,
        motionSpec(reduced, Motion.spatialFast()),
        label = "bubble-lift",
    )
    val glassShape = CircleShape
    Box(
        Modifier
            .size((size * scale).dp)
            .graphicsLayer {
                // Shifts the drawn layer by up to ±3 dp without changing layout. The peak of about
                // 0.92 moves it roughly 2.75 dp.
                translationX = jolt() * 3.dp.toPx()
                // For a figure size of 56, the drag target is 62/56 ≈ 1.107. The layer sits before
                // clip and background, so the whole disc scales.
                scaleX = lift; scaleY = lift
            }
            .waElevation(if (dragging) WaTokens.Elevation.cardHover else WaTokens.Elevation.module, glassShape, dark = p.dark)
            .clip(glassShape)
            .background(bubbleGlass(p))
            .border(1.dp, bubbleGlassEdge(p), glassShape),
        contentAlignment = Alignment.Center,
    ) {
        // The symbol area is half the scaled figure, truncated to whole dp. For example, 56 × 1.25
        // / 2 gives 35.
        val sym = (size / 2 * scale).toInt()
        when (state) {
            // A faint full ring under a 100° accent arc. Its start angle follows wave × 360, and
            // because the linear restart goes from 360° back to 0°, the spin has no visible jump.
            FigureState.PROCESSING -> Canvas(Modifier.size((sym * .8f).dp)) {
                val sw = 2.5f * density
                drawCircle(accent.copy(alpha = .3f), style = Stroke(sw))
                drawArc(accent, wave() * 360f, 100f, false, style = Stroke(sw, cap = StrokeCap.Round))
            }
            // IDLE breathes between scales 0.97 and 1.03. BLOCKED never loops, so its wave stays
            // at .5 and its scale stays at 1; it is only dimmed.
            FigureState.BLOCKED, FigureState.IDLE -> {
                Box(
                    Modifier
                        .alpha(if (state == FigureState.BLOCKED) .55f else 1f)
                        .graphicsLayer { val s = 1f + (wave() - .5f) * .06f; scaleX = s; scaleY = s },
                    contentAlignment = Alignment.TopStart,
                ) { BrandSymbol(sym.dp, accent) }
            }
            // Meter of five rounded bars centred vertically in the symbol square.
            FigureState.LISTENING -> Canvas(Modifier.size(sym.dp)) {
                val heights = listOf(.45f, .8f, 1f, .7f, .4f)
                // Bars start at i·2·barW, so bars and gaps alternate. Five bars and four gaps fill
                // exactly nine widths.
                val barW = this.size.width / 9f
                heights.forEachIndexed { i, base ->
                    val filled = (base * (.25f + level().coerceIn(0f, 1f) * .75f)).coerceAtLeast(.18f)
                    val h = this.size.height * filled
                    drawRoundRect(accent, Offset(i * 2 * barW, (this.size.height - h) / 2f), Size(barW, h), CornerRadius(barW / 2f))
                }
            }
            else -> {
                // ERROR, and any state not matched above, falls back to the priority_high symbol.
                val icon = when (state) {
                    FigureState.PAUSED -> "pause"
                    FigureState.SUCCESS -> "check"
                    FigureState.PLAYING -> "volume_up"
                    else -> "priority_high"
                }
                Symbol(icon, sym, accent)
            }
        }
    }
}

/** Bubble↔pill morph: fade plus expressive scale from the anchored side;
 * no transition when motion is reduced. */
@Composable
fun BubbleMorph(listening: Boolean, side: BubbleSide, reduced: Boolean, windowDp: Int, figure: @Composable () -> Unit, pill: @Composable () -> Unit) {
    // Content is aligned to the anchored side, so the wider pill grows away from that edge.
    // Passing null to using turns off size animation, so the container jumps straight to the new
    // content's size.
    AnimatedContent(
        targetState = listening,
        contentAlignment = when (side) {
            // Only RIGHT anchors at the end; every other side anchors at the start, and the scale
            // origin follows the same split.
            BubbleSide.RIGHT -> Alignment.CenterEnd
            else -> Alignment.CenterStart
        },
        transitionSpec = {
            if (reduced) (EnterTransition.None togetherWith ExitTransition.None).using(null)
            else (
                fadeIn(tween(140)) +
                    scaleIn(WaTokens.Spring.expressive.spec(), .4f,
                        transformOrigin = TransformOrigin(if (side == BubbleSide.RIGHT) 1f else 0f, .5f)) togetherWith
                    fadeOut(tween(100))
                ).using(null)
        },
        label = "bubble-morph",
    ) { isListening ->
        if (isListening) Box(
            Modifier.height(56.dp).padding(horizontal = 6.dp),
            contentAlignment = Alignment.Center,
        ) { pill() } else Box(Modifier.size(windowDp.dp), contentAlignment = Alignment.Center) { figure() }
    }
}

// ── PULSO ──────────────────────────────────────────────────────────────────

private fun shell(p: NotesPalette, c: Offset, r: Float) =
    Brush.radialGradient(listOf(if (p.dark) p.sunken else Color.White, p.alt, p.edge2), center = c, radius = r)

@Composable
private fun Pulso(state: FigureState, scale: Float, wave: () -> Float, jolt: () -> Float, level: () -> Float) {
    val p = LocalNotesPalette.current
    val accent = stateColor(state, p)
    Canvas(
        Modifier
            .size((BubbleFigureSize.figure(BubbleVariant.PULSO) * scale).dp)
            .alpha(if (state == FigureState.BLOCKED) .6f else 1f),
    ) {
        // Every coordinate below is in a 54-unit design square. For example, a 108 px canvas gives
        // u = 2.
        val u = size.width / 54f
        val t = wave()
        translate(
            left = jolt() * 3f * u,
            // listening: head bobs up with level
            top = if (state == FigureState.LISTENING) -(level().coerceIn(0f, 1f) * 2f * u) else 0f,
        ) {
            // While listening, the glow pulses from .55 to .9 with the wave. It is then multiplied
            // by .18, so the drawn glow alpha stays at or below about .16.
            val glowAlpha = when (state) { FigureState.SUCCESS -> .46f; FigureState.IDLE -> .25f; FigureState.LISTENING -> .55f + .35f * t; else -> .35f }
            drawCircle(accent.copy(alpha = .18f * glowAlpha), 15f * u, Offset(27f * u, 27f * u))
            // glass shell
            drawOval(shell(p, Offset(18f * u, 14f * u), 40f * u), Offset.Zero, Size(54f * u, 54f * u))
            drawOval(p.edge2.copy(alpha = .7f), Offset.Zero, Size(54f * u, 54f * u), style = Stroke(1f * u))
            // bracket height factor
            val eyeH = when (state) {
                FigureState.PAUSED -> .62f
                FigureState.PLAYING -> .9f + .2f * t
                FigureState.IDLE -> .72f + (t - .5f) * .08f
                // Level raises the bracket factor from .62 to 1.2. Through bh = 40u·eyeH, that
                // means bracket heights from 24.8u to 48u.
                FigureState.LISTENING -> .62f + .58f * level().coerceIn(0f, 1f)
                else -> .86f
            }
            // brackets
            val bAlpha = when (state) { FigureState.PROCESSING -> .7f; FigureState.PAUSED -> .42f; FigureState.SUCCESS -> .38f; FigureState.BLOCKED -> .25f; else -> .7f }
            // The two brackets rotate in opposite directions about the centre (27, 27). Because
            // 360° equals 0°, the restart at the end of each cycle is seamless.
            val spin = if (state == FigureState.PROCESSING) 360f * t else 0f
            val bh = 40f * u * eyeH
            withTransform({ rotate(spin, Offset(27f * u, 27f * u)) }) {
                // Sweeps 100° to 260°, the left half of an 18u-wide oval whose left edge is at
                // −8u, just past the shell. It is vertically centred on 27u.
                drawArc(accent.copy(alpha = bAlpha), 100f, 160f, false, topLeft = Offset(-8f * u, 27f * u - bh / 2f), size = Size(18f * u, bh), style = Stroke(3f * u, cap = StrokeCap.Round))
            }
            withTransform({ rotate(-spin, Offset(27f * u, 27f * u)) }) {
                // Sweeps −80° to 80°, the right half of an oval spanning 44u to 62u, mirroring the
                // left bracket.
                drawArc(accent.copy(alpha = bAlpha), -80f, 160f, false, topLeft = Offset(44f * u, 27f * u - bh / 2f), size = Size(18f * u, bh), style = Stroke(3f * u, cap = StrokeCap.Round))
            }
            // scanner dot
            val sx = if (state == FigureState.PROCESSING) 27f * u + 13f * t * u else 27f * u
            // The dot sits 8.5u above the top edge. While processing it slides 13u right and 10u
            // down over each cycle; for example, t = .5 puts it at (33.5u, −3.5u).
            val sy = if (state == FigureState.PROCESSING) -8.5f * u + 10f * t * u else -8.5f * u
            drawCircle(accent, 3.5f * u, Offset(sx, sy))
            // Pulso's eyes are centred at x 18 and 36, start at y 21, and use a 14-unit bar when
            // shown as bars.
            eyes(state, u, 18f, 36f, 21f, 14f, p.text)
        }
    }
}

// ── GATO ───────────────────────────────────────────────────────────────────

@Composable
private fun Gato(state: FigureState, scale: Float, wave: () -> Float, jolt: () -> Float, level: () -> Float) {
    val p = LocalNotesPalette.current
    val accent = stateColor(state, p)
    // The canvas height is w·54/58, which keeps the 58:54 design aspect. That lets u = width/58
    // serve both axes.
    val w = BubbleFigureSize.figure(BubbleVariant.GATO) * scale
    Canvas(
        Modifier
            .size(width = w.dp, height = (w * 54f / 58f).dp)
            .alpha(if (state == FigureState.BLOCKED) .6f else 1f),
    ) {
        val u = size.width / 58f
        val t = wave()
        translate(
            jolt() * 3f * u,
            if (state == FigureState.LISTENING) -(level().coerceIn(0f, 1f) * 2f * u) else 0f,
        ) {
            // ears (alt fill + edge line), tilted while processing or listening
            val tilt = when (state) {
                FigureState.PROCESSING -> 5f
                // The reversing wave swings listening ears between 0° and −7°. PROCESSING holds
                // them at a fixed 5°.
                FigureState.LISTENING -> -7f * t
                else -> 0f
            }
            for (rtl in listOf(false, true)) {
                val ear = Path().apply {
                    // The right ear mirrors the left as x → 58 − x: 5.7 becomes 52.3, 8 becomes
                    // 50, and 22 becomes 36.
                    if (rtl) { moveTo(52.3f * u, 19f * u); lineTo(50f * u, 2.8f * u); lineTo(36f * u, 14f * u) }
                    else { moveTo(5.7f * u, 19f * u); lineTo(8f * u, 2.8f * u); lineTo(22f * u, 14f * u) }
                    close()
                }
                withTransform({
                    // Each ear turns about its own mirrored pivot (17 or 41, at y 16) in the
                    // opposite direction, so both ears tilt symmetrically.
                    rotate(if (rtl) -tilt else tilt, Offset((if (rtl) 41f else 17f) * u, 16f * u))
                }) {
                    // Fill is drawn before the outline so the stroke stays visible on top.
                    drawPath(ear, p.alt)
                    drawPath(ear, if (state == FigureState.LISTENING) accent.copy(alpha = .5f) else p.edge2, style = Stroke(1f * u))
                }
            }
            // glass head
            val head = Path().apply {
                // The head spans 4 to 54 across and 8 to 51 down, with elliptical 21 × 18 corners.
                // It overlaps the ear bases, which are drawn first.
                addRoundRect(RoundRect(4f * u, 8f * u, 54f * u, 51f * u, CornerRadius(21f * u, 18f * u)))
            }
            // The radial highlight is centred near the upper left (18, 18) and its radius of 44
            // reaches past the far corner.
            drawPath(head, shell(p, Offset(18f * u, 18f * u), 44f * u))
            drawPath(head, p.edge2.copy(alpha = .7f), style = Stroke(1f * u))
            // eyes
            eyes(state, u, 18f, 40f, 24f, 8f, p.text, cat = true)
            // nose
            drawOval(p.text.copy(alpha = .72f), Offset(27f * u, 34f * u), Size(4f * u, 3f * u))
            // whiskers (length follows level while listening)
            val wAlpha = when (state) {
                FigureState.PROCESSING -> .18f
                FigureState.BLOCKED -> .16f
                FigureState.IDLE -> .3f
                FigureState.LISTENING -> .88f
                else -> .5f
            }
            val wScale = when (state) {
                // Listening whiskers scale from .9 to 1.1 with level. PLAYING whiskers scale from
                // .92 to 1.1 with the wave.
                FigureState.LISTENING -> .9f + .2f * level().coerceIn(0f, 1f)
                FigureState.PLAYING -> .92f + .18f * t
                else -> 1f
            }
            // Three rows start at y 34, 39 and 44, and their tips fan by row × 2.4. Row −1 ends at
            // 31.6 and row 1 ends at 46.4.
            for (row in listOf(-1f, 0f, 1f)) {
                val baseY = (39f + row * 5f) * u
                // The left whisker runs from x 11 outward to 11 − 17·wScale. At a scale of 1 it
                // reaches −6, past the head's left edge.
                drawLine(accent.copy(alpha = wAlpha), Offset(11f * u, baseY), Offset((11f - 17f * wScale) * u, (39f + row * 5f + row * 2.4f) * u), strokeWidth = 1f * u)
                drawLine(accent.copy(alpha = wAlpha), Offset(47f * u, baseY), Offset((47f + 17f * wScale) * u, (39f + row * 5f + row * 2.4f) * u), strokeWidth = 1f * u)
            }
        }
    }
}

// Shared eyes for both figures: arcs, crosses, lines or rounded bars by state.
private fun DrawScope.eyes(state: FigureState, u: Float, leftX: Float, rightX: Float, cy: Float, eyeBase: Float, color: Color, cat: Boolean = false) {
    // Each pose is drawn once per eye, centred on the given x; cy marks the top of the eye box.
    for (cx in listOf(leftX, rightX)) {
        when (state) {
            // Sweeps 200° to 340°, the upper curve of a 10 × 8 oval, giving a closed, smiling
            // arch.
            FigureState.SUCCESS -> drawArc(color, 200f, 140f, false, topLeft = Offset((cx - 5f) * u, (cy + 1f) * u), size = Size(10f * u, 8f * u), style = Stroke(2f * u, cap = StrokeCap.Round))
            FigureState.ERROR -> {
                // Two 8-unit diagonals from cy+1 to cy+9 form a cross.
                drawLine(color, Offset((cx - 4f) * u, (cy + 1f) * u), Offset((cx + 4f) * u, (cy + 9f) * u), strokeWidth = 2f * u, cap = StrokeCap.Round)
                drawLine(color, Offset((cx + 4f) * u, (cy + 1f) * u), Offset((cx - 4f) * u, (cy + 9f) * u), strokeWidth = 2f * u, cap = StrokeCap.Round)
            }
            // Sweeps 20° to 160°, the lower curve of a flat 9 × 5 oval, a downward crescent.
            FigureState.PROCESSING, FigureState.PLAYING -> drawArc(color, 20f, 140f, false, topLeft = Offset((cx - 4.5f) * u, (cy + 1f) * u), size = Size(9f * u, 5f * u), style = Stroke(2f * u, cap = StrokeCap.Round))
            else -> if (cat && state != FigureState.LISTENING) {
                // The cat draws a flat 8-unit line at cy+4 in IDLE, PAUSED, BLOCKED and similar
                // states. Only the listening cat gets bars.
                drawLine(color, Offset((cx - 4f) * u, (cy + 4f) * u), Offset((cx + 4f) * u, (cy + 4f) * u), strokeWidth = 2f * u, cap = StrokeCap.Round)
            } else {
                // Bars are 4 units wide and start at cy. PAUSED adds 2 units, so Pulso shows 16 in
                // PAUSED and 14 otherwise; the listening cat shows 8.
                drawRoundRect(color, Offset((cx - 2f) * u, cy * u), Size(4f * u, (eyeBase + if (state == FigureState.PAUSED) 2f else 0f) * u), CornerRadius(2f * u))
            }
        }
    }
}
