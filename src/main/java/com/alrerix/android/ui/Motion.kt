/*
 * Gathers the UI's motion values in one object: scale factors, delays and durations in
 * milliseconds, distances in dp, easing curves, and generic functions that build Compose springs
 * and tweens for any animated type. Spatial springs use damping 0.6 or 0.8, below 1, so they
 * overshoot before settling. Effects springs use damping 1 and reach their target without
 * overshoot, and higher stiffness settles sooner. Tween factories fix the easing and take or
 * default a duration.
 */
package com.alrerix.android.ui

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.DurationBasedAnimationSpec
import androidx.compose.animation.core.FastOutLinearInEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.TwoWayConverter
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

    /**
     * Short2 to Medium2 match literals written into the tween functions below: rippleGrow's 200
     * equals Short4 and rippleFade's 150 equals Short3, but neither function reads these
     * constants.
     */
    const val Medium1 = 250

    const val Short4 = 200

    const val Medium2 = 300

    const val Short3 = 150

    const val Short2 = 100

    const val GraphGuideEnter = 220
    const val GraphGuideExit = 160
    /**
     * Equals graphTravel's default duration, which is written there as a literal.
     */
    const val GraphTravel = 360

    /// Delay between successive entrance rows.
    const val EntranceStepMillis = 30L
    const val EntranceRows = 10

    /**
     * The only duration here that a function reads directly, through capturePulse.
     */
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
    val ExtentConverter = TwoWayConverter(
        convertToVector = { AnimationVector1D(it.value) },
        convertFromVector = { Dp(it.value.coerceAtLeast(0f)) },
    )

    // ── Springs

    fun <T> spatialFast(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.6f, stiffness = 800f, visibilityThreshold = threshold)

    /**
     * A null threshold is passed straight to spring as its visibility threshold, the same as
     * spring's own default.
     */
    fun <T> spatial(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.8f, stiffness = 380f, visibilityThreshold = threshold)

    /**
     * Same damping as spatial but lower stiffness, so it reaches the same rest more slowly.
     */
    fun <T> spatialSlow(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 0.8f, stiffness = 200f, visibilityThreshold = threshold)

    fun <T> effectsFast(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = 3800f, visibilityThreshold = threshold)

    fun <T> effects(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = 1600f, visibilityThreshold = threshold)

    fun <T> effectsSlow(threshold: T? = null): FiniteAnimationSpec<T> =
        spring(dampingRatio = 1f, stiffness = 800f, visibilityThreshold = threshold)

    // ── Tweens
    fun <T> graphTravel(millis: Int = 360): FiniteAnimationSpec<T> =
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
            durationMillis = (200 * remaining).toInt(),
            easing = if (linear) LinearEasing else FastOutSlowInEasing,
        )

    /**
     * Reduced gives a zero-length tween, so the value jumps straight to its target.
     */
    fun <T> rippleFade(reduced: Boolean): FiniteAnimationSpec<T> =
        tween(if (reduced) 0 else 150)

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
