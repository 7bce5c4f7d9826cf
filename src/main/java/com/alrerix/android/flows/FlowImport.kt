/*
 * Bundles import results: accepted JSON rows, discarded count, error messages and stage names.
 */
package com.alrerix.android.flows

import org.json.JSONObject

data class FlowImport(
    val rows: List<JSONObject>,
    val discarded: Int,
    val errors: List<String>,
    val stages: Set<String>,
)
