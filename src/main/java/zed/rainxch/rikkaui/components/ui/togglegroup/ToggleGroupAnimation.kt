/*
 * Lists the three animation choices for a toggle group: Spring, Tween and None.
 */
package zed.rainxch.rikkaui.components.ui.togglegroup

enum class ToggleGroupAnimation {
    Spring,
    Tween,
    None,
}
