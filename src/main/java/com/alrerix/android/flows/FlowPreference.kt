/*
 * Holds a preference id with its raw JSON text; equality compares both fields.
 */
package com.alrerix.android.flows

data class FlowPreference(val id: String, val json: String)
