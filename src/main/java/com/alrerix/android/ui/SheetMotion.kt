/*
 * Tracks sheet entries and animates dismissed sheets out as snapshot ghosts. leave() adds a ghost
 * to an observable list and fades its time to zero in the given scope. When that job finishes, it
 * removes the ghost and releases both of its graphics layers.
 */
package com.alrerix.android.ui

import android.view.View
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsContext
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Owns the tracked source entries, the serial counter, the ghosts in flight, and the root's origin.
 */
class SheetMotion(internal val view: View, private val scope: CoroutineScope) {
    internal val live = mutableListOf<SheetEntry>()
    internal val ghosts = mutableStateListOf<SheetGhost>()
    private var serial = 0L
    internal var origin by mutableStateOf(Offset.Zero)

    /**
     * Pre-increments, so the first serial is 1.
     */
    internal fun nextSerial() = ++serial

    /** A ghost being dismissed hands over the scrim it was showing. */
    internal fun takeOverScrim(): Float = ghosts.lastOrNull { !it.handedOver }?.let { ghost ->
        ghost.handedOver = true
        // Each ghost hands over its scrim at most once; with none left the result is 0.
        ghost.scrimNow()
    } ?: 0f

    /**
     * Fade the snapshot from wherever the interruption left it; the fade takes at most 180 ms, scaled
     * by how open the ghost still was. Its layers are released once the fade ends.
     */
    internal fun leave(ghost: SheetGhost, graphics: GraphicsContext) {
        ghosts += ghost
        scope.launch {
            // Duration example: scrim 0.5 and panel 0.8 give 144 ms, while a fully closed ghost is
            // clamped to 1 ms.
            ghost.time.animateTo(
                0f,
                tween(
                    (SheetExitMillis * maxOf(ghost.scrim, ghost.panel)).toInt().coerceAtLeast(1),
                    easing = FastOutLinearInEasing,
                ),
            )
        }.invokeOnCompletion {
            // Completion handlers also run on cancellation, so layers are freed either way.
            ghosts -= ghost
            graphics.releaseGraphicsLayer(ghost.layer)
            graphics.releaseGraphicsLayer(ghost.spot)
        }
    }
}

/*
 * Compose motion helpers for sheets: timing constants, a composition local carrying a shared
 * SheetMotion, and composables that draw its ghosts, fade in a scrim, and grow content from an
 * anchor. SheetGhosts records its own window position in the motion's origin, and each draw pass
 * uses it to shift the ghost rects out of window coordinates. Each ghost draws a scrim until it is
 * handed over, then its sliding panel layer and an optional spotlight layer, both following the
 * panel progress. FadeScrim and growFromAnchor both wait for awaitDrawn before animating. When
 * reduced motion is on, they start at full value and skip the animation.
 */
const val SheetEnterMillis = 240
const val SheetExitMillis = 180

// Minimum scrim alpha used on dark palettes.
const val DarkScrimAlpha = 0.6f

/**
 * Defaults to null, so code that reads it outside a provider gets null rather than a shared
 * motion.
 */
val LocalSheetMotion: ProvidableCompositionLocal<SheetMotion?> = staticCompositionLocalOf { null }

/** Suspends for two frames so the first frame has been drawn before an animation starts. */
suspend fun awaitDrawn() {
    repeat(2) {
        withFrameNanos { }
    }
}

@Composable
fun rememberSheetMotion(): SheetMotion {
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Keyed on the view, so a different view gets a fresh SheetMotion, which animates in this
    // composition's coroutine scope.
    return remember(view) { SheetMotion(view, scope) }
}

/** Draws the motion's ghosts: scrim, sliding panel layer and spotlight layer. */
@Composable
fun SheetGhosts(motion: SheetMotion, modifier: Modifier = Modifier) {
    Spacer(
        modifier
            .onGloballyPositioned { motion.origin = it.positionInWindow() }
            .drawBehind {
                for (ghost in motion.ghosts) {
                    // Ghost rects are in window coordinates; shift them into this spacer's space.
                    val area = ghost.area.translate(-motion.origin)
                    // Once a ghost is handed over, its scrim is no longer drawn and the panel
                    // fades with progress instead of staying opaque.
                    if (!ghost.handedOver) {
                        drawRect(
                            ghost.color.copy(alpha = ghost.scrimNow() * ghost.color.alpha),
                            area.topLeft,
                            area.size,
                        )
                    }
                    val panel = ghost.panelRect.translate(-motion.origin)
                    val panelNow = ghost.panelNow()
                    ghost.layer.alpha = if (ghost.handedOver) panelNow else 1f
                    // The panel slides up from below by its remaining progress.
                    translate(panel.left, panel.top + (1f - panelNow) * panel.height) {
                        drawLayer(ghost.layer)
                    }
                    // Rect.Zero marks a ghost with no spotlight.
                    if (ghost.spotRect != Rect.Zero) {
                        val spot = ghost.spotRect.translate(-motion.origin)
                        ghost.spot.alpha = panelNow
                        translate(spot.left, spot.top) {
                            drawLayer(ghost.spot)
                        }
                    }
                }
            },
    )
}

/** Full-size scrim that fades in once drawn and reports taps to [onClick]. */
@Composable
fun FadeScrim(
    color: Color,
    modifier: Modifier = Modifier,
    onClickLabel: String? = null,
    onClick: () -> Unit,
) {
    val context = LocalContext.current
    val reduced = remember { AppSettings.reducedMotion(context) }
    // With reduced motion the value starts at 1, and the effect returns at once, so the scrim
    // appears fully shown.
    val shown = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (reduced) return@LaunchedEffect
        awaitDrawn()
        shown.animateTo(1f, tween(SheetEnterMillis, easing = LinearOutSlowInEasing))
    }
    // Dark palettes raise the alpha to at least DarkScrimAlpha: an alpha of 0.3 becomes 0.6, while
    // 0.8 stays 0.8.
    val alpha = if (LocalNotesPalette.current.dark) max(color.alpha, DarkScrimAlpha) else color.alpha
    // A null indication means taps on the scrim show no ripple, but the click label is still
    // exposed to accessibility.
    Spacer(
        modifier
            .fillMaxSize()
            .drawBehind { drawRect(color.copy(alpha = alpha * shown.value)) }
            .clickable(
                interactionSource = null,
                indication = null,
                onClickLabel = onClickLabel,
                onClick = onClick,
            ),
    )
}

/** Scales and fades the content in from [origin] once drawn. */
@Composable
fun Modifier.growFromAnchor(origin: TransformOrigin): Modifier {
    val context = LocalContext.current
    val reduced = remember { AppSettings.reducedMotion(context) }
    val progress = remember { Animatable(if (reduced) 1f else 0f) }
    LaunchedEffect(Unit) {
        if (reduced) return@LaunchedEffect
        awaitDrawn()
        progress.animateTo(1f, spring(dampingRatio = Motion.SpatialFastDamping, stiffness = Motion.SpatialFastStiffness))
    }
    return graphicsLayer {
        val value = progress.value
        // Maps progress 0 to a scale of 0.86 and progress 1 to 1. Because the spring is
        // underdamped, progress can overshoot, so a value of 1.05 gives a scale of about 1.007.
        val scale = 0.14f * value + 0.86f
        scaleX = scale
        scaleY = scale
        // Alpha reaches 1 at a progress of 0.625, and the clamp keeps spring overshoot from
        // leaving the 0 to 1 range.
        alpha = (value * 1.6f).coerceIn(0f, 1f)
        transformOrigin = origin
    }
}
