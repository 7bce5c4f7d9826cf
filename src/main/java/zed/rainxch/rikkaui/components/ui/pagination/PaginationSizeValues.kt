/*
 * Bundles button size, icon size and text variant for pagination sizing.
 */
package zed.rainxch.rikkaui.components.ui.pagination

import androidx.compose.ui.unit.Dp
import zed.rainxch.rikkaui.components.ui.text.TextVariant

internal data class PaginationSizeValues(
  val buttonDp: Dp,
  val iconDp: Dp,
  val textVariant: TextVariant,
)
