/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * Text draws a string in one of the theme's text roles, in the content colour unless told.
 */
package zed.rainxch.rikkaui.components.ui.text

import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import zed.rainxch.rikkaui.foundation.LocalContentColor
import zed.rainxch.rikkaui.foundation.LocalTextStyle
import zed.rainxch.rikkaui.foundation.RikkaTheme

/** The theme's text roles. */
enum class TextVariant { P, Large, Small, Muted }

/**
 * [text] in the [variant]'s style, or in [style] when one is given (then the variant is not
 * read). The colour is [color], else the style's own, else LocalContentColor.
 */
@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    variant: TextVariant? = null,
    color: Color = Color.Unspecified,
    style: TextStyle? = null,
    maxLines: Int = Int.MAX_VALUE,
    overflow: TextOverflow = TextOverflow.Ellipsis,
) {
    val typography = RikkaTheme.typography
    val base = style ?: when (variant) {
        TextVariant.P -> typography.p
        TextVariant.Large -> typography.large
        TextVariant.Small -> typography.small
        TextVariant.Muted -> typography.muted
        null -> LocalTextStyle.current
    }
    val ink = when {
        color != Color.Unspecified -> color
        base.color != Color.Unspecified -> base.color
        variant == TextVariant.Muted -> RikkaTheme.colors.onMuted
        LocalContentColor.current != Color.Unspecified -> LocalContentColor.current
        else -> RikkaTheme.colors.onBackground
    }
    BasicText(text, modifier, base.copy(color = ink), overflow = overflow, maxLines = maxLines)
}
