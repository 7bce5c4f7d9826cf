/*
 * Searches flow cards by a case-insensitive substring of their name. The index is kept in
 * cardIndex as a pair of stamp and list. Each entry pairs the lowercased name with a result whose
 * subtitle joins the module, flow name and stage name.
 */
package com.alrerix.android.ui

// The module each view model's cardIndex subtitles were built with.
private val cardIndexModule: MutableMap<AppViewModel, String> =
    java.util.Collections.synchronizedMap(java.util.WeakHashMap<AppViewModel, String>())

/**
 * Flow cards matched by name, with their module / flow / stage as context.
 * The name list is memoized against the search stamp.
 */
internal fun AppViewModel.cardSearchEntries(text: String, module: String): List<LibrarySearchEntry> {
    val store = libraryFlowsSession().store
    val stamp = store.dao.searchStamp()
    val index = cardIndex?.takeIf { it.first == stamp && cardIndexModule[this] == module }?.second
        ?: run {
            val flows = HashMap<String, org.json.JSONObject>()
            for (flow in store.dao.live("flow")) {
                val parsed = org.json.JSONObject(flow.json)
                flows[flow.id] = parsed
                // Flows are keyed by both their local id and their remoteId, so a card's flowId
                // resolves whichever one it stores.
                flow.remoteId?.let { flows[it] = parsed }
            }
            store.dao.live("card").map { entity ->
                val card = org.json.JSONObject(entity.json)
                val flow = flows[card.optString("flowId")]
                val stage = flow?.optJSONArray("stages")?.let { stages ->
                    (0 until stages.length()).map { stages.getJSONObject(it) }
                        .firstOrNull { it.optString("id") == card.optString("stage") }
                        ?.optString("name")
                }
                // Blank flow or stage names are dropped, so a card with no matching flow gets only
                // the module as its subtitle.
                card.optString("name").lowercase() to LibrarySearchEntry(
                    entity.id,
                    3,
                    card.optString("name"),
                    listOfNotNull(module, flow?.optString("name")?.takeIf { it.isNotBlank() }, stage?.takeIf { it.isNotBlank() })
                        .joinToString(" · "),
                )
            }.also {
                cardIndex = stamp to it
                cardIndexModule[this] = module
            }
        }
    val needle = text.lowercase()
    // An empty text matches every card. At most 40 results are returned, in index order.
    return index.asSequence().filter { it.first.contains(needle) }.map { it.second }.take(40).toList()
}
