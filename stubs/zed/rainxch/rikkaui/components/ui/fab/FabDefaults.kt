/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * the floating action button's sizes, variants, press animations and colour values, and
 * FabDefaults, which resolves them for Fab (Fab.kt).
 */
package zed.rainxch.rikkaui.components.ui.fab

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import zed.rainxch.rikkaui.components.ui.spinner.SpinnerSize

/** FAB sizes: 40, 56 and 72 dp. */
enum class FabSize { Small, Default, Large }

/** FAB looks by role. */
enum class FabVariant { Default, Secondary, Surface, Destructive }

/** The press animation: none, a subtle scale, or a bouncy scale. */
enum class FabAnimation { None, Scale, Bounce }

/**
 * A FAB's container and content colours, enabled and disabled, and its hover and pressed
 * container overrides (Unspecified: tint the container by the theme's alphas).
 */
@Immutable
data class FabColorValues(
    val containerColor: Color,
    val contentColor: Color,
    val disabledContainerColor: Color,
    val disabledContentColor: Color,
    val hoverContainerColor: Color = Color.Unspecified,
    val pressedContainerColor: Color = Color.Unspecified,
) {
    fun container(enabled: Boolean): Color = if (enabled) containerColor else disabledContainerColor
    fun content(enabled: Boolean): Color = if (enabled) contentColor else disabledContentColor
}

/** The measures one FAB size lays out with. */
@Immutable
data class FabSizeValues(
    val minSize: Dp,
    val horizontalPadding: Dp,
    val contentSpacing: Dp,
    val iconSize: Dp,
    val spinnerSize: SpinnerSize,
)

/** The theme's FAB colours and the measures of each size. */
object FabDefaults {
    /** The colours of [variant] in the current theme. */
    @Composable
    fun colors(variant: FabVariant = FabVariant.Default): FabColorValues = resolveVariantColors(variant)

    /** The measures of [size]. */
    fun sizeValues(size: FabSize): FabSizeValues = when (size) {
        FabSize.Small -> FabSizeValues(40.dp, 8.dp, 6.dp, 20.dp, SpinnerSize.Sm)
        FabSize.Default -> FabSizeValues(56.dp, 16.dp, 8.dp, 24.dp, SpinnerSize.Default)
        FabSize.Large -> FabSizeValues(72.dp, 20.dp, 10.dp, 32.dp, SpinnerSize.Lg)
    }
}
