package zed.rainxch.rikkaui.components.ui.toast

/**
 * Enumerates the four toast variants: one neutral, plus success, destructive and warning.
 */
enum class ToastVariant {
    Default,
    Success,
    Destructive,
    Warning,
}
