/*
 * Describes one toast; the id tells toasts apart, and duration defaults to 5000, matching
 * ToastHostState.show.
 */
package zed.rainxch.rikkaui.components.ui.toast

data class ToastData(
    val id: Long,
    val message: String,
    val variant: ToastVariant = ToastVariant.Default,
    val duration: Long = 5000L,
    val actionLabel: String? = null,
    val onAction: (() -> Unit)? = null,
)
