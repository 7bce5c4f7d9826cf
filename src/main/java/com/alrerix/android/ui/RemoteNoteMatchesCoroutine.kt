/*
 * Collects server note hits into [found], keyed by local id.
 */
package com.alrerix.android.ui

import com.alrerix.android.net.NotesRepository
import org.json.JSONArray

/** Keeps the first server hit for each unarchived local row, preserving server rank. */
internal fun matchRemoteNotes(
        rows: JSONArray,
        session: NotesRepository.Session,
        found: LinkedHashMap<String, String>,
) {
    for (i in 0 until rows.length()) {
        val row = rows.getJSONObject(i)
        val id = row.optString("id")
        // Server ids are translated to local ids. When no mapping exists, the server id itself is
        // used.
        val localId = session.store.dao.localMapping("note", id)?.localId ?: id
        // A null note (null != false) is skipped just like an archived one.
        if (session.store.dao.note(localId)?.archived != false) continue
        // The first excerpt per local id wins, and LinkedHashMap keeps the server order.
        found.putIfAbsent(localId, row.optString("excerpt"))
    }
}
