/*
 * Keeps the note's version list in Compose state in step with the database through
 * VersionsCollector.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState
import com.alrerix.android.local.EditorVersion
import com.alrerix.android.local.LocalNotesStore

/**
 * Mirrors the stored versions of the note into [versions].
 */
internal suspend fun observeVersions(
    store: LocalNotesStore,
    id: String,
    versions: MutableState<List<EditorVersion>>,
) {
    // This call suspends until the flow ends or the caller is cancelled.
    store.dao.observeVersions(id).collect(VersionsCollector(versions))
}
