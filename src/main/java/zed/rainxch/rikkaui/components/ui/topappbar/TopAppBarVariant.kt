/*
 * Offers two top app bar styles to choose from: Default and Transparent.
 */
package zed.rainxch.rikkaui.components.ui.topappbar

enum class TopAppBarVariant {
    Default,
    Transparent,
}
