package zed.rainxch.rikkaui.components.ui.topappbar

/**
 * Color transition behavior of the top app bar on scroll.
 */
enum class TopAppBarColorTransition {
    /** Continuous color interpolation based on scroll progress. */
    Smooth,

    /** Instant switch between before/after colors at the snap threshold. */
    Snap,

    /** Static before-color only, no transition. */
    None,
}
