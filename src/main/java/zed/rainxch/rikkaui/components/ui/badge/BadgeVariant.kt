/*
 * Names the four badge looks, each selecting its own color set.
 */
package zed.rainxch.rikkaui.components.ui.badge

/**
 * Visual variant for a badge. Controls background, foreground and border colors.
 */
enum class BadgeVariant {
    Default,
    Secondary,
    Outline,
    Destructive,
}
