/*
 * Keeps the observable list of current toasts: show appends a toast with a fresh id while holding
 * a mutex, and dismiss and dismissAll remove entries without locking.
 */
package zed.rainxch.rikkaui.components.ui.toast

import androidx.compose.runtime.mutableStateListOf
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ToastHostState {
    private val mutex = Mutex()
    private var nextId = 0L

    internal val toasts = mutableStateListOf<ToastData>()

    suspend fun show(
        message: String,
        variant: ToastVariant = ToastVariant.Default,
        duration: Long = 5000L,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null,
    ) {
        mutex.withLock {
            // Post-increment gives the first toast id 0 and the next id 1, so ids stay unique
            // within one host.
            val id = nextId++
            toasts.add(
                ToastData(
                    id = id,
                    message = message,
                    variant = variant,
                    duration = duration,
                    actionLabel = actionLabel,
                    onAction = onAction,
                ),
            )
        }
    }

    internal fun dismiss(id: Long) {
        // Removes every toast with this id; an unknown id leaves the list unchanged.
        toasts.removeAll { it.id == id }
    }

    fun dismissAll() {
        toasts.clear()
    }
}
