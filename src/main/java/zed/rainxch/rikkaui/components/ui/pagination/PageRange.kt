/*
 * Holds a visible page span and whether ellipses flank it.
 */
package zed.rainxch.rikkaui.components.ui.pagination

internal data class PageRange(
  val range: IntRange,
  val showLeadingEllipsis: Boolean,
  val showTrailingEllipsis: Boolean,
)
