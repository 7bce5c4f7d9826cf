/*
 * Plain record of one saved graph view: its JSON state plus revision, counts and timestamps.
 */
package com.alrerix.android.graph

import org.json.JSONObject

data class SavedGraphView(
    val id: String,
    val name: String,
    val state: JSONObject,
    val revision: String,
    val nodeCount: Int,
    val chunkCount: Int,
    val createdAt: Long,
    val updatedAt: Long,
)
