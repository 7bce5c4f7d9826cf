/*
 * Offers four placement choices, one per side: Top, Bottom, Start and End.
 */
package zed.rainxch.rikkaui.components.ui.tooltip

/**
 * Placement options for the tooltip relative to the anchor content.
 */
enum class TooltipPlacement {
    Top,
    Bottom,
    Start,
    End,
}
