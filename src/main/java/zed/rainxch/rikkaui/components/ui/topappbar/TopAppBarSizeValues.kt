/*
 * Pairs a bar height in Dp with the TextVariant for the title; being private, it is visible only
 * within this file.
 */
package zed.rainxch.rikkaui.components.ui.topappbar

import androidx.compose.ui.unit.Dp
import zed.rainxch.rikkaui.components.ui.text.TextVariant

internal data class TopAppBarSizeValues(
    val height: Dp,
    val titleVariant: TextVariant,
)
