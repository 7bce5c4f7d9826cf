package zed.rainxch.rikkaui.components.ui.alertdialog

/**
 * Visual variant for confirm buttons inside an alert dialog.
 */
enum class AlertDialogActionVariant {
    /** Default confirm button. */
    Default,

    /** Confirm button for destructive actions. */
    Destructive,
}
