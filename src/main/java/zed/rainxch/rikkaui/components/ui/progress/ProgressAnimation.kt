/*
 * Enumerates how a progress fill animates toward its value: spring, tween or snapping.
 */
package zed.rainxch.rikkaui.components.ui.progress

public enum class ProgressAnimation {
  /** Spring-based fill animation. */
  Spring,

  /** Tween-based fill animation. */
  Tween,

  /** No animation — progress fill snaps to value immediately. */
  None,
}
