/*
 * Holds the tuning values for the design system's animations and publishes them through a
 * composition local. RikkaMotion is an immutable data class, so a variant is made with copy and
 * never by mutation. Composables read LocalRikkaMotion.current during composition. A value must be
 * provided higher in the tree before any read, or the read throws. The spring fields are physics
 * parameters, the tween and island fields are millisecond durations, and the pressed fields are
 * scale and alpha multipliers.
 */
package zed.rainxch.rikkaui.foundation

import androidx.compose.animation.core.SpringSpec
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Configures the animations in the design system.
 *
 * The presets in [RikkaMotionPresets] are starting points. Pass a modified
 * copy to fine-tune individual values.
 *
 * @property springDampingRatio Spring bounce. 1.0 = critically damped
 *   (no bounce, smooth). Below 1.0 = underdamped (visible bounce).
 * @property springStiffness Spring speed. Higher = faster settle.
 * @property bounceDampingRatio / [bounceStiffness] — physics for the bouncier springs.
 * @property propertyDamping / [propertyStiffness] — physics for springs animating
 *   arbitrary Float properties.
 * @property [tweenXxxDurationMs] Duration in ms for specific animation types.
 * @property staggerDelayMs Delay between consecutive items.
 * @property islandDurationMs / [islandBounceDurationMs] — Dynamic Island animation durations.
 */
@Immutable
data class RikkaMotion(
    // ── Spring ──
    val springDampingRatio: Float,
    val springStiffness: Float,

    // ── Bounce spring ──
    val bounceDampingRatio: Float,
    val bounceStiffness: Float,

    // ── Property springs ──
    val propertyDamping: Float,
    val propertyStiffness: Float,

    // ── Tween ──
    val tweenFastDurationMs: Int,
    val tweenNormalDurationMs: Int,
    val tweenSlowDurationMs: Int,
    val tweenExitDurationMs: Int,

    // ── Stagger ──
    val staggerDelayMs: Int,

    // ── Dynamic Island ──
    val islandDurationMs: Int,
    val islandBounceDurationMs: Int,

    // ── Pressed feedback ──
    /** Scale applied to the content while a pressable surface is held. */
    val pressedScale: Float,
    /** Container alpha override while a filled button is held. */
    val pressedFilledAlpha: Float,
    /** Container alpha override while a secondary button is held. */
    val pressedSecondaryAlpha: Float,
    val pressedOutlineAlpha: Float,
    val pressedGhostAlpha: Float,
    val pressedLinkAlpha: Float,
) {
    // ── Values the widgets read, derived from the fields above ──

    /** The normal tween length, in ms. */
    val durationDefault: Int get() = tweenNormalDurationMs

    /** The fast tween length, in ms. */
    val durationFast: Int get() = tweenFastDurationMs

    /** The main spring's physics, for widgets that build their own spring. */
    val spatialDampingDefault: Float get() = springDampingRatio
    val spatialStiffnessDefault: Float get() = springStiffness

    /** The main spring. */
    val springDefault: SpringSpec<Float> get() = spring(springDampingRatio, springStiffness)

    /** The bouncier spring. */
    val springBouncy: SpringSpec<Float> get() = spring(bounceDampingRatio, bounceStiffness)

    /** The property spring, which settles without travelling far. */
    val springSnap: SpringSpec<Float> get() = spring(propertyDamping, propertyStiffness)

    /** A tween of the normal length. */
    val tweenDefault: TweenSpec<Float> get() = tween(tweenNormalDurationMs)

    /** A tween for things appearing: the slow length. */
    val tweenEnter: TweenSpec<Float> get() = tween(tweenSlowDurationMs)

    /** Alpha a filled container is blended to while pressed. */
    val pressAlpha: Float get() = pressedFilledAlpha

    /** Alpha a container is blended to while hovered: the lighter secondary press alpha. */
    val hoverAlpha: Float get() = pressedSecondaryAlpha

    /** Scale while pressed, for the subtle and the bouncy press (the bounce is in the spring). */
    val pressScaleSubtle: Float get() = pressedScale
    val pressScaleBouncy: Float get() = pressedScale

    /** The property spring for any animated type. */
    fun <T> spatialSnap(): SpringSpec<T> = spring(propertyDamping, propertyStiffness)

    /** The normal tween for any animated type, for colour and other effect changes. */
    fun <T> effectsDefault(): TweenSpec<T> = tween(tweenNormalDurationMs)
}

/**
 * A static composition local does not track individual reads, so providing a different RikkaMotion
 * recomposes the whole subtree under the provider.
 */
val LocalRikkaMotion: ProvidableCompositionLocal<RikkaMotion> =
    staticCompositionLocalOf {
        /**
         * The factory runs only when no provider sits above the reader, so a missing setup fails
         * loudly with an IllegalStateException on the first read instead of falling back to silent
         * defaults.
         */
        error("No RikkaMotion provided. Wrap your content in RikkaTheme { ... }")
    }
