/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * the text styles RikkaTheme provides, and rikkaTypography, which sets a type scale in one family.
 */
package zed.rainxch.rikkaui.foundation

import androidx.compose.runtime.Immutable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

/** Font sizes and line heights of the library's text roles. */
@Immutable
data class RikkaTypeScale(
    val p: TextUnit = 14.sp,
    val pLine: TextUnit = 20.sp,
    val large: TextUnit = 17.sp,
    val largeLine: TextUnit = 24.sp,
    val small: TextUnit = 13.sp,
    val smallLine: TextUnit = 18.sp,
    val muted: TextUnit = 12.sp,
    val mutedLine: TextUnit = 16.sp,
)

/** The library's text roles: body [p], [large] titles, [small] labels and [muted] notes. */
@Immutable
data class RikkaTypography(
    val p: TextStyle,
    val large: TextStyle,
    val small: TextStyle,
    val muted: TextStyle,
)

/** Sets every role of [sizes] in the [base] family. */
fun rikkaTypography(base: FontFamily = FontFamily.Default, sizes: RikkaTypeScale = RikkaTypeScale()): RikkaTypography =
    RikkaTypography(
        p = TextStyle(fontFamily = base, fontSize = sizes.p, lineHeight = sizes.pLine, fontWeight = FontWeight.Normal),
        large = TextStyle(fontFamily = base, fontSize = sizes.large, lineHeight = sizes.largeLine, fontWeight = FontWeight.SemiBold),
        small = TextStyle(fontFamily = base, fontSize = sizes.small, lineHeight = sizes.smallLine, fontWeight = FontWeight.Medium),
        muted = TextStyle(fontFamily = base, fontSize = sizes.muted, lineHeight = sizes.mutedLine, fontWeight = FontWeight.Normal),
    )
