/*
 * Names the toast animation options: slide in, fade, scale, or no animation.
 */
package zed.rainxch.rikkaui.components.ui.toast

enum class ToastAnimation {
    SlideIn,
    Fade,
    Scale,
    None,
}
