/*
 * Enumerates how breadcrumb entries enter the strip: fading, sliding or not animating.
 */
package zed.rainxch.rikkaui.components.ui.breadcrumb

/**
 * Item-enter animation for a breadcrumb entry.
 *
 * - [Fade]  : fade-in.
 * - [Slide] : slide-in.
 * - [None]  : no animation — items appear instantly.
 */
enum class BreadcrumbAnimation {
    Fade,
    Slide,
    None,
}
