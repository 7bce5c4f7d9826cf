/*
 * Turns editProperty into a one-argument function over PropertyRow, so each row can be handed to
 * it while the state, read-only flag and three mutable UI states stay captured.
 */
package com.alrerix.android.ui

import androidx.compose.runtime.MutableState

import com.alrerix.android.properties.PropertyField
import com.alrerix.android.properties.PropertyRow

internal class EditRowFunction(
    private val state: PropertyState,
    private val readOnly: Boolean,
    private val selected: MutableState<PropertyField?>,
    private val create: MutableState<Boolean>,
    private val editing: MutableState<Boolean>,
) : Function1<PropertyRow, Unit> {
    override fun invoke(row: PropertyRow): Unit = editEntityProperty(state, readOnly, selected, create, editing, row)
}
