package zed.rainxch.rikkaui.components.ui.alert

/**
 * Visual variant of an [Alert]. Controls the background tint, the border
 * colour, and the foreground colour.
 *
 * - [Default] is a neutral surface.
 * - [Destructive] switches to the destructive tint.
 */
public enum class AlertVariant {
  /** Neutral surface. */
  Default,

  /** Destructive tint. */
  Destructive,
}
