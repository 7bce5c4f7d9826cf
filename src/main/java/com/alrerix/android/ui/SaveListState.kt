package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import org.json.JSONArray

/** Records the list as a JSON array under the given name. */
internal suspend fun saveListState(
    session: NotesRepository.Session, name: String, values: List<String>
) { session.store.recordState(name, JSONArray(values).toString()) }
