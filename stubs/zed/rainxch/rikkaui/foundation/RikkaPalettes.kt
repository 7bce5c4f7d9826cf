/*
 * Stand-in for the Rikka UI component library (zed.rainxch.rikkaui), which no registry serves:
 * the built-in neutral palettes that RikkaPalette.resolve names, each in a light and a dark set.
 * Every set is built from one eleven-step grey scale (50 … 950) by the same role mapping.
 */
package zed.rainxch.rikkaui.foundation

import androidx.compose.ui.graphics.Color

/** The light and dark colour sets of the Zinc, Slate, Stone, Gray and Neutral palettes. */
object RikkaPalettes {
    private val zinc = scale(0xFAFAFA, 0xF4F4F5, 0xE4E4E7, 0xD4D4D8, 0xA1A1AA, 0x71717A, 0x52525B, 0x3F3F46, 0x27272A, 0x18181B, 0x09090B)
    private val slate = scale(0xF8FAFC, 0xF1F5F9, 0xE2E8F0, 0xCBD5E1, 0x94A3B8, 0x64748B, 0x475569, 0x334155, 0x1E293B, 0x0F172A, 0x020617)
    private val stone = scale(0xFAFAF9, 0xF5F5F4, 0xE7E5E4, 0xD6D3D1, 0xA8A29E, 0x78716C, 0x57534E, 0x44403C, 0x292524, 0x1C1917, 0x0C0A09)
    private val gray = scale(0xF9FAFB, 0xF3F4F6, 0xE5E7EB, 0xD1D5DB, 0x9CA3AF, 0x6B7280, 0x4B5563, 0x374151, 0x1F2937, 0x111827, 0x030712)
    private val neutral = scale(0xFAFAFA, 0xF5F5F5, 0xE5E5E5, 0xD4D4D4, 0xA3A3A3, 0x737373, 0x525252, 0x404040, 0x262626, 0x171717, 0x0A0A0A)

    // Shared signal colours: red, amber and green at a light-theme and a dark-theme strength.
    private val red = Color(0xFFDC2626)
    private val redLight = Color(0xFFF87171)
    private val amber = Color(0xFFD97706)
    private val green = Color(0xFF16A34A)

    val zincLight: RikkaColors = light(zinc)
    val zincDark: RikkaColors = dark(zinc)
    val slateLight: RikkaColors = light(slate)
    val slateDark: RikkaColors = dark(slate)
    val stoneLight: RikkaColors = light(stone)
    val stoneDark: RikkaColors = dark(stone)
    val grayLight: RikkaColors = light(gray)
    val grayDark: RikkaColors = dark(gray)
    val neutralLight: RikkaColors = light(neutral)
    val neutralDark: RikkaColors = dark(neutral)

    /** The scale's steps 50, 100, 200 … 900, 950, at indexes 0 … 10. */
    private fun scale(vararg rgb: Int): List<Color> = rgb.map { Color(0xFF000000.toInt() or it) }

    private fun light(s: List<Color>) = RikkaColors(
        background = Color.White, foreground = s[10],
        surface = Color.White, surfaceForeground = s[10],
        primary = s[9], primaryForeground = s[0],
        secondary = s[1], secondaryForeground = s[9],
        muted = s[1], mutedForeground = s[5],
        destructive = red, destructiveForeground = s[0],
        warning = amber, warningForeground = s[0],
        success = green, successForeground = s[0],
        border = s[2], accent = s[1],
        overlay = Color.Black.copy(alpha = 0.5f), onOverlay = Color.White,
        background2 = s[0],
        primarySelection = s[2], primarySelectionForeground = s[9],
        destructiveSubtle = red.copy(alpha = 0.1f), destructiveAction = red, destructiveActionOnDark = redLight,
        hover = s[1], pressed = s[2],
    )

    private fun dark(s: List<Color>) = RikkaColors(
        background = s[10], foreground = s[0],
        surface = s[9], surfaceForeground = s[0],
        primary = s[0], primaryForeground = s[9],
        secondary = s[8], secondaryForeground = s[0],
        muted = s[8], mutedForeground = s[4],
        destructive = red, destructiveForeground = s[0],
        warning = amber, warningForeground = s[0],
        success = green, successForeground = s[0],
        border = s[8], accent = s[8],
        overlay = Color.Black.copy(alpha = 0.6f), onOverlay = Color.White,
        background2 = s[9],
        primarySelection = s[7], primarySelectionForeground = s[0],
        destructiveSubtle = redLight.copy(alpha = 0.15f), destructiveAction = red, destructiveActionOnDark = redLight,
        hover = s[8], pressed = s[7],
    )
}
