/*
 * Enumerates the three tooltip animation choices: FadeScale, Fade and None.
 */
package zed.rainxch.rikkaui.components.ui.tooltip

enum class TooltipAnimation {
    FadeScale,
    Fade,
    None,
}
