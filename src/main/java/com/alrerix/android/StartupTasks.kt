/*
 * Runs startup work in order. It refreshes auth first; after the first frame it publishes
 * shortcuts and, unless safe mode is active, starts the dictation service and the editor warmup.
 */
package com.alrerix.android

import androidx.compose.runtime.withFrameNanos
import com.alrerix.android.diagnostics.SafeMode
import com.alrerix.android.editor.EditorWarmup
import com.alrerix.android.overlay.OverlayDictationService
import com.alrerix.android.system.SystemEntry
import com.alrerix.android.ui.AppViewModel
import kotlinx.coroutines.yield

/**
 *
 * withFrameNanos suspends until the next rendered frame, so shortcut publishing, the service start
 * and the editor warmup happen only after the first frame.
 */
class StartupTasks(private val vm: AppViewModel, private val activity: MainActivity) {
    suspend fun run() {
        vm.refreshAuth()
        withFrameNanos {}
        // yield lets other waiting coroutine work run before the heavier startup calls.
        yield()
        SystemEntry.publishShortcuts(activity.applicationContext)
        if (!SafeMode.active) {
            OverlayDictationService.start(activity.applicationContext)
            EditorWarmup.prepare(activity)
        }
    }
}
