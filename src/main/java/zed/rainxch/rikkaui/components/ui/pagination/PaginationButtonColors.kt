/*
 * Groups the background, foreground and border colors of one pagination button.
 */
package zed.rainxch.rikkaui.components.ui.pagination

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Marked immutable for Compose.
 */
@Immutable
internal data class PaginationButtonColors(val background: Color, val foreground: Color, val border: Color)
