/*
 * Lists the three size presets a pagination control can take.
 */
package zed.rainxch.rikkaui.components.ui.pagination

public enum class PaginationSize {
  Small,
  Default,
  Large,
}
