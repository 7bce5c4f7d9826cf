/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * the card's variants, animations and colour values, and CardDefaults, which resolves them from
 * the theme for Card (Card.kt) and for callers that draw the card look themselves.
 */
package zed.rainxch.rikkaui.components.ui.card

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Immutable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import zed.rainxch.rikkaui.foundation.RikkaTheme

/** Card looks: outlined surface, raised surface, or no frame at all. */
enum class CardVariant { Default, Elevated, Ghost }

/** How a clickable card answers the pointer: lift on hover, shrink on press, or not at all. */
enum class CardAnimation { Hover, Press, None }

/** What a card variant draws: its fill, its outline and its shadow height. */
@Immutable
data class CardStyle(val background: Color, val border: Color, val elevation: Dp)

/** The colours and shadow a card is drawn with. */
@Immutable
data class CardColorValues(val background: Color, val border: Color, val elevation: Dp)

/** The theme's card shape and colours. */
object CardDefaults {
    /** The card shape: the theme's large shape. */
    val shape: Shape
        @Composable @ReadOnlyComposable get() = RikkaTheme.shapes.lg

    /** The card shape, for callers that ask for it as a call. */
    @Composable
    @ReadOnlyComposable
    fun shape(): Shape = RikkaTheme.shapes.lg

    /** The colours and shadow of [variant] in the current theme. */
    @Composable
    fun colors(variant: CardVariant = CardVariant.Default): CardColorValues =
        resolveCardStyle(variant).let { CardColorValues(it.background, it.border, it.elevation) }
}
