/*
 * Holds one named preference value, with an optional shadow string beside it.
 */
package com.alrerix.android.assistant

data class AssistantPreference(
    val name: String,
    val value: String,
    val shadow: String? = null,
)
