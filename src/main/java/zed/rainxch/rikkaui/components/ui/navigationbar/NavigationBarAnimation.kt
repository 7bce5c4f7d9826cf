/*
 * Enumerates how a navigation bar animates selection changes: spring, tween or instant.
 */
package zed.rainxch.rikkaui.components.ui.navigationbar

public enum class NavigationBarAnimation {
  /** Spring-based selection animation. */
  Spring,

  /** Tween-based selection animation. */
  Tween,

  /** No selection animation; instant state change. */
  None,
}
