package com.alrerix.android.ui

/**
 * Naming prompt. [kind] is what is being named, [id] identifies the target
 * row when there is one, and [value] pre-fills the field.
 */
data class GraphNaming(val kind: String, val id: String?, val value: String)
