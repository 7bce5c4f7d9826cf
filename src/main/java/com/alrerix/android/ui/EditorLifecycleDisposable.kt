/*
 * Ends the editor's lifecycle effect by unregistering the observer first. It sends a flush command
 * only when the controller is ready, so a controller that is not ready gets no command.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.alrerix.android.editor.EditorController

class EditorLifecycleDisposable(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
    private val controller: EditorController,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
        if (controller.ready) {
            controller.command("flush")
        }
    }
}
