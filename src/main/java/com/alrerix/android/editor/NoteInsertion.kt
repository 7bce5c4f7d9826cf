/*
 * One insert into a note, keyed by a delivery id that the channel uses to avoid writing it twice,
 * plus the JSON command form sent to an editor.
 */
package com.alrerix.android.editor

import com.alrerix.android.local.TranscriptBlock
import org.json.JSONObject

data class NoteInsertion(
    val deliveryId: String,
    val noteId: String,
    val text: String = "",
    val block: TranscriptBlock? = null,
    val anchor: Int? = null,
    val baseHash: String? = null,
    val slot: String? = null,
    val markdown: Boolean = false,
    // Body expected before a patch; the text replaces it.
    val replace: String? = null,
    val title: String? = null,
    val beforeBlock: String? = null,
) {
    /**
     * Leaves out noteId, anchor and baseHash; absent optional fields are written as JSON null, so
     * every key is always present.
     */
    fun command(): JSONObject =
        JSONObject()
            .put("deliveryId", deliveryId)
            .put("text", text)
            .put("markdown", markdown)
            .put("block", block?.toJson() ?: JSONObject.NULL)
            .put("slot", slot ?: JSONObject.NULL)
            .put("replace", replace ?: JSONObject.NULL)
            .put("title", title ?: JSONObject.NULL)
            .put("beforeBlock", beforeBlock ?: JSONObject.NULL)
}
