package zed.rainxch.rikkaui.components.ui.popover

/**
 * Placement options for [Popover] positioning relative to its anchor.
 */
public enum class PopoverPlacement {
  /** Below the anchor, aligned to the start edge. */
  BottomStart,

  /** Below the anchor, aligned to the end edge. */
  BottomEnd,

  /** Above the anchor, aligned to the start edge. */
  TopStart,

  /** Above the anchor, aligned to the end edge. */
  TopEnd,

  /** Below the anchor, aligned to the center. */
  BottomCenter,

  /** Above the anchor, aligned to the center. */
  TopCenter,
}
