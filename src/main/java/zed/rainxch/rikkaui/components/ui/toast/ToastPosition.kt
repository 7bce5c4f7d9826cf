package zed.rainxch.rikkaui.components.ui.toast

/**
 * Enumerates the four toast placements: top or bottom edge, each centered or right-aligned.
 */
enum class ToastPosition {
    TopCenter,
    TopRight,
    BottomCenter,
    BottomRight,
}
