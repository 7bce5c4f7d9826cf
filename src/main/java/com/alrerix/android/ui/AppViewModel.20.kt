/*
 * View model tied to the Application, holding a Compose-observable list of local recordings
 * alongside value types for sign-out leftovers and editor version bodies.
 */
package com.alrerix.android.ui

import android.app.Application
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import com.alrerix.android.audio.LocalRecordings
import com.alrerix.android.local.EditorVersion

class AppViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Snapshot list, so composables reading it recompose when entries change; it starts empty for
     * each new view model.
     */
    private val recordings: SnapshotStateList<LocalRecordings.Recording> = mutableStateListOf()

    /** State still on this device at sign-out. */
    data class SignOutState(val changes: Int, val recordings: Int, val capturing: Boolean)

    /** Current body and the bodies of earlier editor versions. */
    class VersionBodies(
        val current: String,
        val versions: List<Pair<EditorVersion, String>>,
        val offline: Boolean,
    )
}
