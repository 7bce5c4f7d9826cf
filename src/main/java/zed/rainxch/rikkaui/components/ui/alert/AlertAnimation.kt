package zed.rainxch.rikkaui.components.ui.alert

/**
 * Entry / exit animation applied when the [Alert] enters or leaves the
 * composition.
 */
public enum class AlertAnimation {
  /** Slide-in motion. */
  SlideIn,

  /** Pure opacity transition; geometry stays fixed. */
  Fade,

  /** Instant appearance / disappearance; no motion. */
  None,
}
