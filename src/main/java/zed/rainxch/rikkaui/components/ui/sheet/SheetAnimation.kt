package zed.rainxch.rikkaui.components.ui.sheet

/** Animation pattern for the sheet appearing/disappearing. */
enum class SheetAnimation {
    /** Slide from the corresponding [SheetSide]. */
    Slide,

    /** Fade combined with scaling. */
    FadeScale,

    /** Cross-fade only. */
    Fade,

    /** Instant show/hide with no motion. */
    None,
}
