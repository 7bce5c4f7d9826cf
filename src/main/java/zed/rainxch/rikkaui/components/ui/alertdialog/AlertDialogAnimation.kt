package zed.rainxch.rikkaui.components.ui.alertdialog

/**
 * Animation style for the alert dialog overlay.
 */
enum class AlertDialogAnimation {
    /** Scale + fade. */
    FadeScale,

    /** Simple fade. */
    Fade,

    /** No animation. */
    None,
}
