/*
 * Describes one input field; FieldPolicy.classify turns it into a FieldSupport verdict.
 */
package com.alrerix.android.overlay

/**
 * Defaults describe an enabled, editable, non-sensitive plain text field with no hints.
 */
data class FieldMetadata(
    val packageName: String,
    val editable: Boolean = true,
    val enabled: Boolean = true,
    val password: Boolean = false,
    // TYPE_CLASS_TEXT
    val inputType: Int = 1,
    val hints: List<String> = emptyList(),
    val dataSensitive: Boolean = false,
    val selectable: Boolean = false,
)
