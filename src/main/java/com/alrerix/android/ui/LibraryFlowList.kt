package com.alrerix.android.ui

import org.json.JSONObject

/** Saved flows as (id, name) pairs, sorted by their order field. */
internal fun AppViewModel.libraryFlowList(): List<Pair<String, String>> =
    libraryFlowsSession().store.dao.live("flow")
        .map { JSONObject(it.json) to it.id }
        .sortedBy { (json, _) -> json.optDouble("order", 0.0) }
        .map { (json, id) -> id to json.optString("name") }
