/*
 * Holds an assistant function's id, Int label, optional action, dependency and registry.
 */
package com.alrerix.android.ui

data class AssistantFunction(
    val id: String,
    val label: Int,
    val action: AssistantLabel?,
    val dependency: AssistantLabel?,
    val registry: String?,
)
