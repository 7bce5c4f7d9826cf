/*
 * Enumerates how the active pagination page animates: scale, fade or instantly.
 */
package zed.rainxch.rikkaui.components.ui.pagination

public enum class PaginationAnimation {
  /** Scale-based active page animation. */
  Scale,

  /** Fade-based active page animation. */
  Fade,

  /** No active page animation; instant state change. */
  None,
}
