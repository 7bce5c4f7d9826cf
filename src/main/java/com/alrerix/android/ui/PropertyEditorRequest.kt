/*
 * Data for a property field editor that creates or edits a field.
 */
package com.alrerix.android.ui

import com.alrerix.android.properties.PropertyField

/**
 * The Boolean passed to onSelect comes from the editor.
 */
data class PropertyEditorRequest(
    val state: PropertyState,
    val field: PropertyField?,
    val create: Boolean,
    val onSelect: (PropertyField, Boolean) -> Unit,
    val onBack: () -> Unit,
    val onDismiss: () -> Unit,
)
