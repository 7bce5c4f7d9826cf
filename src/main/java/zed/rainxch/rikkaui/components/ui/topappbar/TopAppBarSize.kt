/*
 * Offers two top app bar size options, Small and Medium, as an enum.
 */
package zed.rainxch.rikkaui.components.ui.topappbar

enum class TopAppBarSize {
    Small,
    Medium,
}
