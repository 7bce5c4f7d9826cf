package zed.rainxch.rikkaui.components.ui.separator

/**
 * Orientation of a [Separator].
 */
enum class SeparatorOrientation {
    /** Draws a horizontal line spanning the full available width. Default. */
    Horizontal,

    /** Draws a vertical line spanning the full available height. */
    Vertical,
}
