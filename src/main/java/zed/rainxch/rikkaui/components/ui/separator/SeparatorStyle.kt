package zed.rainxch.rikkaui.components.ui.separator

/**
 * Visual style of a [Separator] line.
 */
enum class SeparatorStyle {
    /** Continuous solid line. */
    Solid,

    /** Line broken into 8px dashes with 4px gaps. */
    Dashed,

    /** Line broken into 2px dots with 2px gaps. */
    Dotted,
}
