package zed.rainxch.rikkaui.components.ui.scrollarea

/**
 * Animation pattern for the scrollbar.
 */
enum class ScrollbarAnimation {
    /** Fades in and out. */
    Fade,

    /** Always visible. */
    Always,

    /** Never shown. */
    None,
}
