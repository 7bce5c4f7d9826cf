package zed.rainxch.rikkaui.components.ui.accordion

/**
 * Show / hide animation applied to each accordion item's body when it
 * expands or collapses.
 */
public enum class AccordionAnimation {
  /** Spring-based motion. */
  Spring,

  /** Tween-based motion. */
  Tween,

  /** Instant snap between collapsed and expanded; no motion. */
  None,
}
