package zed.rainxch.rikkaui.components.ui.sheet

/**
 * Side of the screen the sheet anchors to.
 */
enum class SheetSide {
    /** Anchored to the top edge. */
    Top,

    /** Anchored to the bottom edge. */
    Bottom,

    /** Anchored to the left edge. */
    Left,

    /** Anchored to the right edge. */
    Right,
}
