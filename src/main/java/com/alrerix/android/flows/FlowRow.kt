/*
 * Pairs a record's type and id with its raw JSON text.
 */
package com.alrerix.android.flows

data class FlowRow(val type: String, val id: String, val json: String)
