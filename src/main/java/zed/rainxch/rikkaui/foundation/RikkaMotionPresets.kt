package zed.rainxch.rikkaui.foundation

/**
 * Three curated motion presets.
 *
 * Each is a ready-to-use [RikkaMotion] instance. Construct custom variants via `copy`.
 */
object RikkaMotionPresets {
    /** Quick, responsive interactions. */
    fun snappy() =
        RikkaMotion(
            springDampingRatio = 1.0f,
            springStiffness = 10_000f,
            bounceDampingRatio = 1.0f,
            bounceStiffness = 1500f,
            propertyDamping = 1f,
            propertyStiffness = 10_000f,
            tweenFastDurationMs = 80,
            tweenNormalDurationMs = 120,
            tweenSlowDurationMs = 180,
            tweenExitDurationMs = 150,
            staggerDelayMs = 0,
            islandDurationMs = 600,
            islandBounceDurationMs = 800,
            pressedScale = 0.98f,
            pressedFilledAlpha = 0.95f,
            pressedSecondaryAlpha = 0.96f,
            pressedOutlineAlpha = 0.85f,
            pressedGhostAlpha = 0.9f,
            pressedLinkAlpha = 0.75f,
        )

    /** Spring-heavy, ornate animations. */
    fun playful() =
        RikkaMotion(
            springDampingRatio = 0.75f,
            springStiffness = 200f,
            bounceDampingRatio = 0.2f,
            bounceStiffness = 200f,
            propertyDamping = 0.5f,
            propertyStiffness = 1500f,
            tweenFastDurationMs = 120,
            tweenNormalDurationMs = 200,
            tweenSlowDurationMs = 350,
            tweenExitDurationMs = 250,
            staggerDelayMs = 0,
            islandDurationMs = 1000,
            islandBounceDurationMs = 1400,
            pressedScale = 0.95f,
            pressedFilledAlpha = 0.88f,
            pressedSecondaryAlpha = 0.92f,
            pressedOutlineAlpha = 0.75f,
            pressedGhostAlpha = 0.8f,
            pressedLinkAlpha = 0.65f,
        )

    /** Very short, near-imperceptible animations. */
    fun minimal() =
        RikkaMotion(
            springDampingRatio = 1.0f,
            springStiffness = 1500f,
            bounceDampingRatio = 1.0f,
            bounceStiffness = 400f,
            propertyDamping = 1f,
            propertyStiffness = 10_000f,
            tweenFastDurationMs = 60,
            tweenNormalDurationMs = 100,
            tweenSlowDurationMs = 150,
            tweenExitDurationMs = 120,
            staggerDelayMs = 0,
            islandDurationMs = 700,
            islandBounceDurationMs = 900,
            // Near-imperceptible press — close to a uniform 1.0.
            pressedScale = 0.99f,
            pressedFilledAlpha = 0.97f,
            pressedSecondaryAlpha = 0.97f,
            pressedOutlineAlpha = 0.9f,
            pressedGhostAlpha = 0.92f,
            pressedLinkAlpha = 0.8f,
        )
}
