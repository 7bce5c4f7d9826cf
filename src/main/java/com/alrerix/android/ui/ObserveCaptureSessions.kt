/*
 * Bridges the capture runtime's session stream to the open note, and suspends the caller for as
 * long as that stream stays active.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.capture.CaptureRuntime
import com.alrerix.android.editor.EditorController
import com.alrerix.android.local.LocalNotesStore

/**
 * Collects the owner's capture sessions and hands each update to the
 * session collector for the open note.
 */
internal suspend fun observeCaptureSessions(
    runtime: CaptureRuntime,
    owner: String,
    id: String,
    store: LocalNotesStore,
    ctx: Context,
    controller: EditorController,
) {
    // collect suspends until the flow completes or the calling coroutine is cancelled, and the
    // same runtime and owner are handed to the collector.
    runtime.sessions(owner).collect(CaptureSessionCollector(id, store, runtime, owner, ctx, controller))
}
