/*
 * Sends a chosen note to the editor. With a wiki range it sends a wikiPick command with the note's
 * title and from/to positions, and without one it sends a title-only command.
 */
package com.alrerix.android.ui

import com.alrerix.android.editor.EditorController
import com.alrerix.android.local.NoteRow
import org.json.JSONObject

internal fun sendNoteCommand(
    wiki: JSONObject?,
    controller: EditorController,
    copy: NoteRow,
    title: String,
) = if (wiki != null) {
    controller.command(
        "wikiPick",
        copy.id,
        JSONObject()
            .put("entityType", "note").put("title", title)
            .put("from", wiki.optInt("from")).put("to", wiki.optInt("to")),
    )
} else {
    controller.command("AND-159", copy.id, JSONObject().put("title", title))
}
