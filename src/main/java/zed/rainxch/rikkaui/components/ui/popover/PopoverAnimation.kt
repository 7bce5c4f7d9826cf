package zed.rainxch.rikkaui.components.ui.popover

/**
 * Animation styles for [Popover] enter/exit transitions.
 */
public enum class PopoverAnimation {
  /** Expand from the anchor edge with fade. */
  FadeExpand,

  /** Simple fade without size expansion. */
  Fade,

  /** Instant show/hide with no animation. */
  None,
}
