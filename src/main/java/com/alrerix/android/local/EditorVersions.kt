/*
 * Builds JSON views of a stored note version: display fields taken from the snapshot document or
 * the row, and a plain-text preview with a word count.
 */
package com.alrerix.android.local

import org.json.JSONObject

internal fun editorVersionPresentation(row: JSONObject): JSONObject {
    val document = row.optJSONObject("snapshotJson")?.optJSONObject("document") ?: JSONObject()
    return JSONObject().also { output ->
        listOf("icon", "tags", "cover", "pageWidth", "entityType", "propertyFields", "color", "folderId")
            .forEach { key ->
                when {
                    // A key in the snapshot document wins over the row's own value; keys found in
                    // neither are left out.
                    document.has(key) -> output.put(key, document.get(key))
                    row.has(key) -> output.put(key, row.get(key))
                }
            }
    }
}

internal fun editorVersionSummary(text: String, complete: Boolean = true): JSONObject {
    // Reduce HTML and markdown markup to plain, single-spaced text
    val clean = Regex("<[^>]*>").replace(text, " ")
        .replace(Regex("!?\\[([^\\]]*)]\\([^)]*\\)"), "$1")
        .replace(Regex("(^|\\s)[#>*+-]+(?=\\s)|[*_`~|]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()
    // The preview keeps the first 160 cleaned characters; empty text counts 0 words, since
    // splitting it would give one.
    return JSONObject()
        .put("preview", clean.take(160))
        .also { if (complete) it.put("words", if (clean.isEmpty()) 0 else clean.split(' ').size) }
}
