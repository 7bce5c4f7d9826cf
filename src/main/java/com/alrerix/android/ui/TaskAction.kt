/*
 * Carries one task action: a kind string, target task ids and a JSON payload.
 */
package com.alrerix.android.ui

import org.json.JSONObject

data class TaskAction(
    val kind: String,
    val ids: Set<String> = emptySet(),
    val data: JSONObject = JSONObject()
)
