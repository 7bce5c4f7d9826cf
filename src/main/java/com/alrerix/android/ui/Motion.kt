/*
 * Gathers the UI's motion values in one object: scale factors, delays and durations in
 * milliseconds, distances in dp, easing curves, and generic functions that build Compose springs
 * and tweens for any animated type. Spatial springs use damping 0.6 or 0.8, below 1, so they
 * overshoot before settling. Effects springs use damping 1 and reach their target without
 * overshoot, and higher stiffness settles sooner. Tween factories fix the easing and take or
 * default a duration.
 */
package com.alrerix.android.ui

import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.VisibilityThreshold
import androidx.compose.animation.core.animateValueAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import androidx.compose.ui.window.DialogWindowProvider
import kotlin.math.abs
import kotlin.math.exp
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

/// Motion tokens — durations, easings and springs.
object Motion {
    // ── Scale bands: card/row 0.97 · button 0.96 · dialog 0.9.
    const val PressCard = 0.97f

    const val PressButton = 0.96f
    const val DialogScale = 0.9f

    const val PressDelayMillis = 64L

    const val ExpandScrim = 0.2f

    const val FadeThroughSplit = 0.35f
    const val FadeThroughScale = 0.92f

    /**
     * The fade-in and fade-out fractions add up to exactly 1.
     */
    const val ModuleFadeIn = 0.6f
    const val ModuleFadeOut = 0.4f

    const val SheetBackTravel = 0.25f

    const val BackPreviewScale = 0.9f
    val BackPreviewShift = 8.dp

    val BackPreviewCorner = 28.dp

    const val BackCommitWaitMillis = 1_000L

    // ── Durations, ms — active motion

    const val PulseMillis = 900

    const val Medium1 = 250

    const val Short4 = 200

    const val Medium2 = 300

    const val Short3 = 150

    const val Short2 = 100

    const val GraphGuideEnter = 220
    const val GraphGuideExit = 160
    const val GraphTravel = 360

    /// Delay between successive entrance rows.
    const val EntranceStepMillis = 30L
    const val EntranceRows = 10

    const val CapturePulseMillis = 1400

    const val VoiceRise = 30f
    const val VoiceFall = 9f

    // ── Spring parameters
    const val SpatialFastDamping = 0.6f
    /**
     * These mirror the dampings and stiffnesses written into the spring functions, which do not
     * read them, so editing a value here leaves the springs unchanged.
     */
    const val SpatialFastStiffness = 800f
    const val SpatialDamping = 0.8f
    const val SpatialStiffness = 380f
    const val SpatialSlowDamping = 0.8f
    const val SpatialSlowStiffness = 200f
    const val EffectsFastStiffness = 3800f
    const val EffectsStiffness = 1600f
    const val EffectsSlowStiffness = 800f

    /**
     * Decelerate rises steeply at once and eases into its end, while accelerate starts flat and
     * speeds up toward the end.
     */
    val EmphasizedDecelerate = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1f)
    val EmphasizedAccelerate = CubicBezierEasing(0.3f, 0f, 0.8f, 0.15f)

    val SharedAxisSlide = 30.dp

    val ModuleShift = 20.dp

    val EntranceRise = 16.dp

    /// [Dp] converter that never yields a negative extent.
    val ExtentConverter = TwoWayConverter<Dp, AnimationVector1D>(
        convertToVector = { AnimationVector1D(it.value) },
        convertFromVector = { Dp(it.value.coerceAtLeast(0f)) },
    )

    // ── Springs

    fun <T> spatialFast(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = SpatialFastDamping, stiffness = SpatialFastStiffness, visibilityThreshold = threshold)

    /**
     * A null threshold is passed straight to spring as its visibility threshold, the same as
     * spring's own default.
     */
    fun <T> spatial(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = SpatialDamping, stiffness = SpatialStiffness, visibilityThreshold = threshold)

    /**
     * Same damping as spatial but lower stiffness, so it reaches the same rest more slowly.
     */
    fun <T> spatialSlow(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = SpatialSlowDamping, stiffness = SpatialSlowStiffness, visibilityThreshold = threshold)

    fun <T> effectsFast(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = EffectsFastStiffness, visibilityThreshold = threshold)

    fun <T> effects(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = EffectsStiffness, visibilityThreshold = threshold)

    fun <T> effectsSlow(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = EffectsSlowStiffness, visibilityThreshold = threshold)

    // ── Tweens
    fun <T> graphTravel(millis: Int = GraphTravel): FiniteAnimationSpec<T> =
        tween(durationMillis = millis, easing = FastOutSlowInEasing)

    /**
     * Linear easing with no default duration, so progress tracks elapsed time evenly.
     */
    fun <T> graphTimeline(millis: Int): FiniteAnimationSpec<T> =
        tween(durationMillis = millis, easing = LinearEasing)

    /**
     * Duration scales 200 ms by remaining and truncates: 0.5 gives 100 ms, and 0.004 gives 0.
     */
    fun <T> rippleGrow(remaining: Float = 1f, linear: Boolean = false): FiniteAnimationSpec<T> =
        tween(
            durationMillis = (Short4 * remaining).toInt(),
            easing = if (linear) LinearEasing else FastOutSlowInEasing,
        )

    /**
     * Reduced gives a zero-length tween, so the value jumps straight to its target.
     */
    fun <T> rippleFade(reduced: Boolean): FiniteAnimationSpec<T> =
        tween(if (reduced) 0 else Short3)

    /**
     * No easing is given, so tween's default FastOutSlowIn applies.
     */
    fun <T> drawerFade(millis: Int): FiniteAnimationSpec<T> =
        tween(millis)

    /// Drawer edge slide: LinearOutSlowIn when entering, FastOutLinearIn when
    /// leaving.
    fun <T> drawerSlide(millis: Int, entering: Boolean): FiniteAnimationSpec<T> =
        tween(
            millis,
            easing = if (entering) LinearOutSlowInEasing else FastOutLinearInEasing,
        )

    /// arrive = emphasized-decelerate, leave = emphasized-accelerate.
    fun <T> arrive(millis: Int = 200): FiniteAnimationSpec<T> =
        tween(millis, easing = EmphasizedDecelerate)

    /**
     * Defaults to 150 ms, shorter than arrive's 200.
     */
    fun <T> leave(millis: Int = 150): FiniteAnimationSpec<T> =
        tween(millis, easing = EmphasizedAccelerate)

    /**
     * Returns the duration-based type so the spec can be passed to repeatable or
     * infiniteRepeatable.
     */
    fun <T> capturePulse(): DurationBasedAnimationSpec<T> =
        tween(CapturePulseMillis, easing = EmphasizedDecelerate)

    /// A landing uses the spatial spring.
    fun <T> landing(threshold: T? = null): FiniteAnimationSpec<T> = spatial(threshold)

}

/*
 * Supplies the app's shared Compose motion helpers, each of which reads reduced motion from
 * LocalReducedMotion, a value rememberSystemReducedMotion can supply from the system animator
 * duration setting. Each helper chooses an instant or empty transition when motion is reduced, and
 * otherwise builds its animation from Motion's specs. rememberVoiceLevel smooths a meter flow one
 * frame at a time through easeVoice. List entrance, item placement, content swaps, visibility and
 * dialog window entry all use the same choice between reduced and animated motion.
 */
/**
 * Whether reduced motion is in effect; false unless provided.
 */
val LocalReducedMotion = compositionLocalOf { false }

/**
 * Follows [meter] frame by frame while [live], easing toward each new level:
 * quicker on rises, slower on falls. Reads zero when not live; reduced motion
 * shows each level directly.
 */
@Composable
fun rememberVoiceLevel(live: Boolean, meter: StateFlow<Float>): State<Float> {
    // Remembered with no keys, so the shown level persists when live or reduced changes, and each
    // restart of the effect continues from it.
    val shown = remember { mutableFloatStateOf(0f) }
    val reduced = LocalReducedMotion.current
    // Restarts whenever live or reduced changes, which cancels any easing loop that is still
    // running.
    LaunchedEffect(live, reduced) {
        if (!live) {
            shown.floatValue = 0f
            return@LaunchedEffect
        }
        // Local to one run of the effect, so every restart begins again with the 120 Hz first
        // frame. Within a run, last is kept between targets. After an idle gap of 2 s the next
        // delta is clamped to 0.05.
        var last = 0L
        // collectLatest cancels the loop for an older target when a newer one arrives, so easing
        // always chases the newest level from wherever shown has reached.
        meter.collectLatest { target ->
            if (reduced) { shown.floatValue = target; return@collectLatest }
            // Changes within 0.002 are applied at once without waiting for a frame.
            if (abs(target - shown.floatValue) <= 0.002f) {
                shown.floatValue = target
                return@collectLatest
            }
            // Takes one easing step per frame until the level is within 0.002 of the target, then
            // lands on the target exactly.
            while (true) {
                val now = withFrameNanos { it }
                // Frame delta in seconds, clamped; the first frame assumes 120 Hz.
                val dt = if (last == 0L) 1f / 120f else ((now - last) / 1_000_000_000f).coerceIn(0f, 0.05f)
                last = now
                shown.floatValue = easeVoice(shown.floatValue, target, dt)
                if (abs(target - shown.floatValue) <= 0.002f) {
                    shown.floatValue = target
                    break
                }
            }
        }
    }
    return shown
}

/** Frame-rate-independent approach toward the live level, faster rising than falling. */
fun easeVoice(shown: Float, target: Float, dt: Float): Float {
    // Worked example at dt = 1/120: rising uses 1 - exp(-0.25) ≈ 0.221, so a step from 0 toward 1
    // gives about 0.221. Falling uses 1 - exp(-0.075) ≈ 0.072.
    val rate = if (target > shown) 30f else 9f
    // Two steps of dt give the same result as one step of 2·dt, which is what makes the approach
    // independent of frame rate. For dt ≥ 0 the factor stays in [0, 1), so the level never
    // overshoots, and dt = 0 leaves it unchanged.
    return shown + (target - shown) * (1f - exp(-dt * rate))
}

/**
 * Follows the system animator duration scale setting and updates when it
 * changes. Inspection mode always reports reduced motion.
 */
@Composable
fun rememberSystemReducedMotion(): Boolean {
    val context = LocalContext.current
    // Returns before any state is created or any observer is registered.
    if (LocalInspectionMode.current) return true
    // Keyed on context, so a new context re-reads the setting.
    val reduced = remember(context) { mutableStateOf(AppSettings.reducedMotion(context)) }
    DisposableEffect(context) {
        // Uses a main-looper handler so onChange runs on the main thread before it writes the
        // state.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                reduced.value = AppSettings.reducedMotion(context)
            }
        }
        // A failed registration is logged; the initial reading stays in effect.
        val registered = try {
            // The false argument means only changes to this exact URI are delivered, not changes
            // to descendants.
            context.contentResolver.registerContentObserver(
                Settings.Global.getUriFor(Settings.Global.ANIMATOR_DURATION_SCALE),
                false,
                observer,
            )
            true
        } catch (error: Exception) {
            Log.e("Motion", "Animation setting not observed", error)
            false
        }
        // Unregisters only when registration succeeded.
        onDispose { if (registered) context.contentResolver.unregisterContentObserver(observer) }
    }
    return reduced.value
}

/** Returns an instant snap spec when reduced motion is on, otherwise [spec]. */
fun <T> motionSpec(
    reduced: Boolean,
    spec: FiniteAnimationSpec<T>,
): FiniteAnimationSpec<T> = if (reduced) snap() else spec

/**
 * Animates a [Dp] extent using [Motion.ExtentConverter].
 */
@Composable
fun animateExtentAsState(
    target: Dp,
    spec: AnimationSpec<Dp>,
    label: String,
): State<Dp> = animateValueAsState(target, Motion.ExtentConverter, spec, label = label)

/**
 * Under reduced motion this returns a bare Modifier, so items jump to their new positions. With
 * fadeIn false, items appear without fading but still animate placement and fade out.
 */
@Composable
fun LazyItemScope.itemMotion(fadeIn: Boolean = true): Modifier {
    val reduced = LocalReducedMotion.current
    return if (reduced) Modifier else Modifier.animateItem(
        fadeInSpec = if (fadeIn) Motion.effects() else null,
        placementSpec = Motion.spatial(IntOffset.VisibilityThreshold),
        fadeOutSpec = Motion.effectsFast(),
    )
}

/**
 * Swaps content with [motionSwap]; reduced motion swaps instantly.
 */
@Composable
fun <S> MotionContent(
    target: S,
    modifier: Modifier = Modifier,
    pop: Boolean = false,
    contentAlignment: Alignment = Alignment.TopStart,
    content: @Composable (S) -> Unit,
) {
    val reduced = LocalReducedMotion.current
    AnimatedContent(
        targetState = target,
        modifier = modifier,
        transitionSpec = { motionSwap(reduced, pop) },
        contentAlignment = contentAlignment,
        label = "motion-content",
    ) { content(it) }
}

/**
 * Reduced motion gives no enter or exit, so the swap is instant. With pop, the incoming content
 * also scales up from 0.6 on the fast spatial spec. The outgoing content always uses the fast
 * fade.
 */
fun motionSwap(reduced: Boolean, pop: Boolean): ContentTransform = when {
    reduced -> EnterTransition.None togetherWith ExitTransition.None
    pop -> (
        fadeIn(Motion.effects()) +
            scaleIn(Motion.spatialFast(), initialScale = 0.6f)
        ) togetherWith fadeOut(Motion.effectsFast())
    else -> fadeIn(Motion.effects()) togetherWith fadeOut(Motion.effectsFast())
}

/**
 * Enters by fading in and expanding vertically, and exits by fading out faster while shrinking.
 * Under reduced motion both are None, so the content appears and disappears at once.
 */
@Composable
fun MotionVisibility(
    visible: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val reduced = LocalReducedMotion.current
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = if (reduced) EnterTransition.None
        else fadeIn(Motion.effects()) + expandVertically(Motion.spatial(IntSize.VisibilityThreshold)),
        exit = if (reduced) ExitTransition.None
        else fadeOut(Motion.effectsFast()) +
            shrinkVertically(Motion.spatialFast(IntSize.VisibilityThreshold)),
        label = "motion-visibility",
    ) { content() }
}

/**
 * True only for the Forward, Through and Expand arrivals.
 */
internal fun entranceFor(arrival: PlaceMotion): Boolean = arrival == PlaceMotion.Forward ||
    arrival == PlaceMotion.Through || arrival == PlaceMotion.Expand

/**
 * Remembers a one-shot list entrance. It is suppressed under reduced motion
 * and for arrivals other than forward, through and expand, and opens after
 * the first frame.
 */
@Composable
internal fun rememberListEntrance(): ListEntrance {
    val reduced = LocalReducedMotion.current
    // True under reduced motion, or when entranceFor rejects the current arrival. It is passed to
    // ListEntrance together with the played flag.
    val start = if (reduced) true else !entranceFor(LocalPlaceArrival.current)
    // Saveable, so a restored screen builds its ListEntrance with played already true.
    val played = rememberSaveable { mutableStateOf(false) }
    // Built once from the values at the first composition; later changes to reduced or to the
    // arrival do not rebuild it.
    val entrance = remember { ListEntrance(played.value, start) }
    LaunchedEffect(entrance) {
        // Waits one frame so the first frame is drawn in the initial state before setOpen(false)
        // runs.
        withFrameNanos { }
        entrance.open = false
        played.value = true
    }
    return entrance
}

/** Applies [entrance] to the list item at [index]. */
internal fun Modifier.listEntrance(entrance: ListEntrance, index: Int): Modifier =
    this.then(ListEntranceElement(entrance, index))

/**
 * Scales the element by [scale] while pressed.
 */
fun Modifier.pressScale(scale: Float = Motion.PressCard): Modifier = this.then(PressScaleElement(scale))

/**
 * Attaches a place-origin element keyed by [key] with the given [corner].
 */
fun Modifier.placeOrigin(key: Any, corner: Dp = 14.dp): Modifier =
    this.then(PlaceOriginElement(key, corner))

/**
 * Animates the hosting dialog window in: the decor view scales and fades up
 * while the dim amount returns. Does nothing outside a dialog or under
 * reduced motion.
 */
@Composable
fun DialogWindowMotion() {
    val reduced = LocalReducedMotion.current
    val dialogView = LocalView.current
    // Only a view whose parent is a DialogWindowProvider yields a window; anywhere else this
    // returns early.
    val window = (dialogView.parent as? DialogWindowProvider)?.window ?: return
    // Under reduced motion the window is found but left untouched.
    if (reduced) return
    val decor = window.decorView
    // Runs once per window: it saves the original dim amount, starts the decor invisible at 0.9
    // scale with no dim, and applies the standard dialog window animation.
    val dim = remember(window) {
        val amount = window.attributes.dimAmount
        decor.alpha = 0f
        decor.scaleX = Motion.DialogScale
        decor.scaleY = Motion.DialogScale
        window.setDimAmount(0f)
        window.setWindowAnimations(android.R.style.Animation_Dialog)
        amount
    }
    LaunchedEffect(window) {
        // Worked example at value 0.5: scale is 0.95, alpha is 0.75, and dim is half the original.
        // Alpha reaches 1 at value 2/3. The dim factor is clamped to 0..1, while scale follows
        // value directly.
        Animatable(0f).animateTo(1f, Motion.spatialFast()) {
            decor.scaleX = lerp(Motion.DialogScale, 1f, value)
            decor.scaleY = decor.scaleX
            decor.alpha = (value * 1.5f).coerceIn(0f, 1f)
            window.setDimAmount(dim * value.coerceIn(0f, 1f))
        }
    }
}
