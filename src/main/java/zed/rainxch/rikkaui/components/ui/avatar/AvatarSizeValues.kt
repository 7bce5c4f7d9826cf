/*
 * Pairs an avatar diameter with the text variant used at that size.
 */
package zed.rainxch.rikkaui.components.ui.avatar

import androidx.compose.ui.unit.Dp
import zed.rainxch.rikkaui.components.ui.text.TextVariant

internal data class AvatarSizeValues(
    val diameter: Dp,
    val textVariant: TextVariant,
)
