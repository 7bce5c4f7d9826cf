/*
 * Resolves a display label for one field from the entity's cached property snapshot, matching rows
 * by field key.
 */
package com.alrerix.android.ui

import android.content.Context
import com.alrerix.android.R
import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.PropertySnapshot
import com.alrerix.android.properties.propertyValueLabel

/** Label of the field's cached value, or a placeholder when there is none. */
suspend fun loadPropertyLabel(
    state: PropertyState,
    ctx: Context,
    field: PropertyField,
): String {
    val repository = state.repository ?: return ctx.getString(R.string.property_no_value)
    // If there is no cache, no parse result or no row with this key, the no-value placeholder is
    // returned.
    return repository.cached(state.entity)?.let { PropertySnapshot.parse(it) }?.rows
        ?.find { it.field.key == field.key }?.let { row ->
            propertyValueLabel(row.field, row.value)
        } ?: ctx.getString(R.string.property_no_value)
}
