package zed.rainxch.rikkaui.components.ui.badge

/**
 * Size preset for a badge. Selects its padding and label [TextStyle][androidx.compose.ui.text.TextStyle].
 */
enum class BadgeSize {
    /** Small badge. */
    Sm,

    /** Default badge. */
    Default,

    /** Large badge. */
    Lg,
}
