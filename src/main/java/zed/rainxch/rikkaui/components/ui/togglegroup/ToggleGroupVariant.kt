/*
 * Names the two toggle group styles, Default and Outline, as an enum.
 */
package zed.rainxch.rikkaui.components.ui.togglegroup

enum class ToggleGroupVariant {
    Default,
    Outline,
}
